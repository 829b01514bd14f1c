/*
 * Picks which side of an OSGi bundle's wiring to read. PROVIDED looks at wires other bundles take
 * from a bundle, and at the services it registers. REQUIRED looks at wires the bundle takes from
 * others, and at the services it uses. Each method switches on the constant.
 */
package com.atlassian.depview.osgi;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

public enum WireDirection {
    PROVIDED,REQUIRED;
    public Collection<BundleWire> getWires(@Nonnull BundleWiring wiring) {
        switch (this) {
            case PROVIDED:
                // A null namespace asks for wires of every namespace, not just one kind.
                return wiring.getProvidedWires(null);
            case REQUIRED:
                return wiring.getRequiredWires(null);
        }
        // Reached only if a constant is added without a matching case.
        throw new UnsupportedOperationException("getWires not supported for " + this);
    }

    public Bundle getBundle(BundleWire wire) {
        switch (this) {
            case PROVIDED:
                // On a provided wire the other end is the requirer, so this returns the bundle
                // that depends on the given one.
                return wire.getRequirerWiring().getBundle();
            case REQUIRED:
                return wire.getProviderWiring().getBundle();
        }
        throw new UnsupportedOperationException("getBundle not supported for " + this);
    }

    public ServiceReference[] getServices(Bundle bundle) {
        switch (this) {
            case PROVIDED:
                return bundle.getRegisteredServices();
            case REQUIRED:
                return bundle.getServicesInUse();
        }
        throw new UnsupportedOperationException("getServices not supported for " + this);
    }
}
