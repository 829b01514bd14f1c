package com.atlassian.depview.rest;

import com.atlassian.sal.api.ApplicationProperties;

import java.net.URI;

/**
 * Builds absolute URIs of this plugin's REST resources from the host's base URL.
 */
public class UriGenerator {
    private static final String BUNDLES_PATH = "/rest/depview/1.0/bundles/";

    private final ApplicationProperties applicationProperties;

    public UriGenerator(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public URI getBundleUri(long bundleId) {
        return URI.create(applicationProperties.getBaseUrl() + BUNDLES_PATH + bundleId);
    }
}
