/*
 * Turns every bundle that the context reports into a BundleBean, passing each the same URI
 * generator and query, and exposes them as the bundles list.
 */
package com.atlassian.depview.rest;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.osgi.framework.BundleContext;

@XmlAccessorType(XmlAccessType.FIELD)
public class BundleListBean {
    @XmlElement
    private final Collection<BundleBean> bundles;

    public BundleListBean(UriGenerator uriGenerator, BundleContext bundleContext, Optional<String> query) {
        // The list keeps the order of the getBundles array. The framework's own bundle is
        // included, as the test's expected symbolic names show.
        this.bundles = Arrays.stream(bundleContext.getBundles())
                .map(b -> new BundleBean(uriGenerator, b, query))
                .collect(Collectors.toList());
    }
}
