/*
 * Reads the OSGi wiring state of one bundle and turns it into REST beans: declared requirements
 * and capabilities, live wires in either direction, services, and a per-bundle summary of
 * dependencies. Every list starts from revisionStream, and each wire or declaration becomes a
 * WireBean with the same resolution rule. The query is fixed at construction and narrows only
 * wires and services, and getDependencies inherits it through getWires.
 */
package com.atlassian.depview.osgi;

import com.atlassian.depview.rest.DependencyBean;
import com.atlassian.depview.rest.ServiceBean;
import com.atlassian.depview.rest.WireBean;
import com.google.common.collect.ImmutableSetMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleRevisions;

import static org.osgi.framework.Constants.RESOLUTION_DIRECTIVE;
import static org.osgi.framework.Constants.RESOLUTION_MANDATORY;

/**
 * Utility class returning various lists of beans representing bundle dependencies.
 */
public class BundleExplorer
{
    private final Bundle bundle;

    /**
     * Prefix matched against package names of wires and service interface names; empty means no
     * filtering, and declared requirements and capabilities ignore it.
     */
    private final Optional<String> query;

    public BundleExplorer(@Nonnull Bundle bundle, Optional<String> query)
    {
        this.bundle = bundle;
        this.query = query;
    }

    public BundleExplorer(@Nonnull Bundle bundle)
    {
        this(bundle, Optional.empty());
    }

    /**
     * Falls back to mandatory when no resolution directive is present: {resolution=optional} gives
     * optional, an empty map gives mandatory.
     */
    private String getResolutionType(Map<String, String> resolutionDirectives)
    {
        return Optional.ofNullable(resolutionDirectives.get(RESOLUTION_DIRECTIVE))
                .orElse(RESOLUTION_MANDATORY);
    }

    private Stream<BundleRevision> revisionStream()
    {
        // adapt can return null, which becomes an empty stream, so every caller then returns an
        // empty list instead of failing.
        return Optional.ofNullable(bundle.adapt(BundleRevisions.class))
                .map(BundleRevisions::getRevisions)
                .orElse(Collections.emptyList())
                .stream();
    }

    public Collection<WireBean> getDeclaredRequirements()
    {
        // A null namespace asks each revision for requirements in all namespaces, and the recorded
        // id is always this bundle's own.
        return revisionStream()
                .flatMap(br -> br.getDeclaredRequirements(null).stream())
                .map(req ->
                {
                    final Map<String, String> resolutionDirectives = req.getDirectives();
                    final String namespace = req.getNamespace();
                    // The attribute named after the namespace holds the main value, such as the
                    // package name for osgi.wiring.package, and is null when absent.
                    final Object value = req.getAttributes().get(namespace);

                    return new WireBean(namespace, value, bundle.getBundleId(),
                            resolutionDirectives, getResolutionType(resolutionDirectives), req.toString());
                })
                .collect(Collectors.toList());
    }

    public Collection<WireBean> getDeclaredCapabilities()
    {
        return revisionStream()
                .flatMap(br -> br.getDeclaredCapabilities(null).stream())
                .map(cap ->
                {
                    final Map<String, String> resolutionDirectives = cap.getDirectives();
                    final String namespace = cap.getNamespace();
                    final Object value = cap.getAttributes().get(namespace);

                    return new WireBean(namespace, value, bundle.getBundleId(),
                            resolutionDirectives, getResolutionType(resolutionDirectives), cap.toString());
                })
                .collect(Collectors.toList());
    }

    public Collection<WireBean> getWires(WireDirection direction)
    {
        // Revisions with no wiring, such as unresolved ones, or whose wiring is no longer in use
        // contribute nothing.
        return revisionStream()
                .map(BundleRevision::getWiring)
                .filter(bw -> bw != null && bw.isInUse())
                .flatMap(bw -> direction
                        .getWires(bw)
                        .stream())
                .map(wire ->
                {
                    // The direction decides which end of the wire supplies the recorded bundle id.
                    final Long bundleId = direction.getBundle(wire).getBundleId();
                    final Map<String, String> resolutionDirectives = wire.getRequirement().getDirectives();
                    final String namespace = wire.getRequirement().getNamespace();
                    Object value = null;

                    final BundleCapability capability = wire.getCapability();
                    // The value stays null when the wire has no capability or the capability lacks
                    // an attribute named after the namespace.
                    if (capability != null && capability.getAttributes().containsKey(namespace))
                    {
                        value = capability.getAttributes().get(namespace);
                    }

                    return new WireBean(namespace, value, bundleId, resolutionDirectives,
                            getResolutionType(resolutionDirectives), wire.toString());
                })
                // with a query, keep only package wires whose package name starts with it
                .filter(wb -> query.map(q -> wb.getNamespace().equals(PackageNamespace.PACKAGE_NAMESPACE)
                        && wb.getValue().toString().startsWith(q)).orElse(true))
                .collect(Collectors.toList());
    }

    public Collection<ServiceBean> getServices(WireDirection direction)
    {
        // A null array from the direction becomes an empty list.
        return Optional
                .ofNullable(direction.getServices(bundle))
                .map(r -> Arrays.stream(r)
                        .filter(this::filterServiceReference)
                        .map(ServiceBean::new)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    private boolean filterServiceReference(ServiceReference serviceReference)
    {
        return query.map(q ->
        {
            // objectClass lists every interface the service was registered under, and one prefix
            // match keeps it: query com.foo keeps a service registered as com.foo.Bar and
            // java.lang.Runnable.
            String[] serviceInterfaces = (String[]) serviceReference.getProperty(
                    Constants.OBJECTCLASS);
            return Arrays.stream(serviceInterfaces)
                    .anyMatch(i -> i.startsWith(q));
        }).orElse(true);
    }

    public Collection<DependencyBean> getDependencies()
    {
        // Groups required wires by bundle id into sets of resolution types, so duplicates
        // collapse: wires to bundle 5 marked mandatory, mandatory, optional give DependencyBean(5,
        // {mandatory, optional}).
        ImmutableSetMultimap.Builder<Long, String> byBundleId = ImmutableSetMultimap.builder();
        getWires(WireDirection.REQUIRED)
                .stream()
                .forEach(w -> byBundleId.put(w.getBundleId(), w.getResolutionType()));

        return byBundleId.build()
                .asMap()
                .entrySet()
                .stream()
                .map(e -> new DependencyBean(e.getKey(),
                        new HashSet<>(e.getValue())))
                .collect(Collectors.toList());
    }
}
