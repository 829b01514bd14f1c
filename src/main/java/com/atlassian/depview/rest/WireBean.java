/*
 * Carries one OSGi wire, requirement or capability to the REST output and keeps the constructor's
 * values unchanged. The four getters let other code read some fields; directives and description
 * only reach the output.
 */
package com.atlassian.depview.rest;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class WireBean {
    @XmlAttribute
    private final String namespace;

    /**
     * Because the type is Object, JAXB writes whatever it is given; in the tests a package wire's
     * value reads as the package name.
     */
    @XmlElement
    private final Object value;

    /**
     * The test finds the provider here for a required wire and the requirer for a provided wire.
     */
    @XmlAttribute
    private final Long bundleId;

    @XmlElement
    private final Map<String, String> directives;

    @XmlAttribute
    private final String resolutionType;

    @XmlAttribute
    private final String description;

    public WireBean(String namespace, Object value, Long bundleId, Map<String, String> directives,
            String resolutionType, String description) {
        this.namespace = namespace;
        this.value = value;
        this.bundleId = bundleId;
        this.directives = directives;
        this.resolutionType = resolutionType;
        this.description = description;
    }

    public String getNamespace() {
        return namespace;
    }

    public Object getValue() {
        return value;
    }

    public Long getBundleId() {
        return bundleId;
    }

    public String getResolutionType() {
        return resolutionType;
    }
}
