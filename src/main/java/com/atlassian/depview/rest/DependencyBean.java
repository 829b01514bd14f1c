/*
 * Links the id of a bundle that another bundle depends on with the resolution types of that
 * dependency.
 */
package com.atlassian.depview.rest;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DependencyBean {
    @XmlAttribute
    private final Long bundleId;

    @XmlElement
    private final Set<String> resolutionTypes;

    /**
     * One bundle can carry several types; in the test, guava's dependency on bundle 0 holds both
     * mandatory and optional.
     */
    public DependencyBean(Long bundleId, Set<String> resolutionTypes) {
        this.bundleId = bundleId;
        this.resolutionTypes = resolutionTypes;
    }
}
