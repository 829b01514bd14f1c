/*
 * Builds the UriGenerator bean from the imported ApplicationProperties, which Spring passes in as
 * the parameter of uriGenerator.
 */
package com.atlassian.depview.spring.config;

import com.atlassian.depview.rest.UriGenerator;
import com.atlassian.sal.api.ApplicationProperties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Other required beans which are not OSGi services.
 */
@Configuration
public class PluginBeans
{
    @Bean
    public UriGenerator uriGenerator(ApplicationProperties applicationProperties)
    {
        return new UriGenerator(applicationProperties);
    }
}
