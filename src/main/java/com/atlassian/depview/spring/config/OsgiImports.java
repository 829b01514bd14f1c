/*
 * Declares Spring beans that each import one host OSGi service through
 * OsgiServices.importOsgiService, so classes in this plugin can receive them by injection.
 * BundlesResource takes PluginAccessor from here and PluginBeans takes ApplicationProperties.
 */
package com.atlassian.depview.spring.config;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Import Atlassian OSGi services
 */
@Configuration
public class OsgiImports
{
    /**
     * ApplicationProperties is the parameter PluginBeans.uriGenerator needs to build UriGenerator.
     */
    @Bean
    public ApplicationProperties applicationProperties()
    {
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public LoginUriProvider loginUriProvider()
    {
        return OsgiServices.importOsgiService(LoginUriProvider.class);
    }

    @Bean
    public PageBuilderService pageBuilderService()
    {
        return OsgiServices.importOsgiService(PageBuilderService.class);
    }

    /**
     * PluginAccessor is what BundlesResource hands to each PluginBean it builds.
     */
    @Bean
    public PluginAccessor pluginAccessor()
    {
        return OsgiServices.importOsgiService(PluginAccessor.class);
    }

    @Bean
    public TemplateRenderer templateRenderer()
    {
        return OsgiServices.importOsgiService(TemplateRenderer.class);
    }

    @Bean
    public UserManager userManager()
    {
        return OsgiServices.importOsgiService(UserManager.class);
    }
}
