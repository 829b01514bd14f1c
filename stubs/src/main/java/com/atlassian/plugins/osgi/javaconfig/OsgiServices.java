// Stand-in for the host's Spring-to-OSGi service import: looks services up in the registry of the
// BundleContext that the host hands it.
package com.atlassian.plugins.osgi.javaconfig;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class OsgiServices
{
    private static volatile BundleContext bundleContext;

    private OsgiServices()
    {
    }

    /** Called by the host before it starts a plugin's Spring context. */
    public static void setBundleContext(BundleContext context)
    {
        bundleContext = context;
    }

    public static <T> T importOsgiService(Class<T> type)
    {
        final ServiceReference<T> reference = bundleContext == null ? null : bundleContext.getServiceReference(type);
        if (reference == null)
        {
            throw new IllegalStateException("No OSGi service registered for " + type.getName());
        }
        return bundleContext.getService(reference);
    }
}
