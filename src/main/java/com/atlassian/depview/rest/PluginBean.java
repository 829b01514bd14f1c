/*
 * Carries a plugin key and the simple class name of the plugin it resolves to, both as XML
 * attributes.
 */
package com.atlassian.depview.rest;

import com.atlassian.plugin.PluginAccessor;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;

public class PluginBean {
    @XmlAttribute
    final String pluginKey;

    @XmlAttribute
    final String pluginClass;

    public PluginBean(String pluginKey, PluginAccessor pluginAccessor) {
        this.pluginKey = pluginKey;
        // An unknown key yields an empty class name rather than null.
        pluginClass = Optional.ofNullable(pluginAccessor.getPlugin(pluginKey)).map(p -> p.getClass().getSimpleName()).orElse("");
    }
}
