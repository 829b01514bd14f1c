// Stand-in for the host's plugin type: no member of it is called by this plugin.
package com.atlassian.plugin;

public interface Plugin
{
}
