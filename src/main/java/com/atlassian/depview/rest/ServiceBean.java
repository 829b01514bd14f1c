/*
 * Takes a snapshot of an OSGi service reference in serializable form: the owning bundle id, the
 * ids of bundles using the service, and its properties. Fields are bound directly because the
 * accessor type is FIELD, which is why properties is serialized although it has no getter.
 */
package com.atlassian.depview.rest;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceBean {
    @XmlAttribute
    private final Long bundleId;

    @XmlElement
    private final Map<String, Object> properties;

    @XmlElement
    private final Collection<Long> usingBundles;

    public ServiceBean(ServiceReference serviceReference) {
        this.bundleId = serviceReference.getBundle().getBundleId();
        // The reference reports null when no bundle uses the service. That becomes an empty list,
        // so the field is never null.
        this.usingBundles = Optional.ofNullable(serviceReference.getUsingBundles())
                .map(bundles -> Arrays.stream(bundles).map(b -> b.getBundleId()).collect(Collectors.toList())).orElse(Collections.emptyList());
        // Each property key maps to its value, with Version values swapped for strings and other
        // values kept as they are.
        this.properties = Arrays.stream(serviceReference.getPropertyKeys()).collect(Collectors.toMap(k -> k, k -> {
            final Object value = serviceReference.getProperty(k);
            // versions are exposed in their string form
            if (value instanceof Version) {
                return value.toString();
            }
            return value;
        }));
    }

    public Long getBundleId() {
        return bundleId;
    }

    public Collection<Long> getUsingBundles() {
        return usingBundles;
    }
}
