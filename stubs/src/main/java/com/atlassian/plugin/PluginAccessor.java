// Stand-in for the host's plugin registry: only the lookup that this plugin calls.
package com.atlassian.plugin;

public interface PluginAccessor
{
    /** The installed plugin with the key, or null when there is none. */
    Plugin getPlugin(String pluginKey);
}
