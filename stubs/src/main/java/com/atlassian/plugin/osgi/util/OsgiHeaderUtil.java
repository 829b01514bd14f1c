// Stand-in for the host's OSGi header helper: only the plugin key lookup that this plugin calls.
package com.atlassian.plugin.osgi.util;

import org.osgi.framework.Bundle;

public final class OsgiHeaderUtil
{
    private static final String PLUGIN_KEY_HEADER = "Atlassian-Plugin-Key";

    private OsgiHeaderUtil()
    {
    }

    /**
     * The bundle's plugin key header where it has one, else its symbolic name and version joined by "-".
     */
    public static String getPluginKey(Bundle bundle)
    {
        final String key = bundle.getHeaders().get(PLUGIN_KEY_HEADER);
        return key != null ? key : bundle.getSymbolicName() + "-" + bundle.getVersion();
    }
}
