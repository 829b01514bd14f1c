/*
 * Describes one OSGi bundle for the REST output. The URI comes from UriGenerator and the lists
 * come from a BundleExplorer built with the optional query, so the same bean serves both narrowed
 * and full views.
 */
package com.atlassian.depview.rest;

import com.atlassian.depview.osgi.BundleExplorer;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.osgi.framework.Bundle;

import static com.atlassian.depview.osgi.WireDirection.REQUIRED;

/**
 * With field access, JAXB binds the annotated final fields directly, so the bean needs no getters
 * or setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BundleBean {
    @XmlAttribute
    private final Long bundleId;

    @XmlAttribute
    private final String symbolicName;

    @XmlAttribute
    private final String version;

    @XmlAttribute
    private final URI uri;

    @XmlElement
    private final Collection<DependencyBean> dependencies;

    @XmlElement
    private final Collection<ServiceBean> servicesInUse;

    public BundleBean(UriGenerator uriGenerator, Bundle bundle, Optional<String> query) {
        this.bundleId = bundle.getBundleId();
        this.symbolicName = bundle.getSymbolicName();
        this.version = bundle.getVersion().toString();
        // This reads bundleId after it is set, so the URI ends in this bundle's id; the test
        // follows it and gets the same bundle back.
        this.uri = uriGenerator.getBundleUri(bundleId);
        // the query narrows both the dependencies and the services in use
        final BundleExplorer explorer = new BundleExplorer(bundle, query);
        this.dependencies = explorer.getDependencies();
        this.servicesInUse = explorer.getServices(REQUIRED);
    }
}
