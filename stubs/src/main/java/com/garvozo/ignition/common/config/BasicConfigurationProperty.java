// Stand-in for the gateway host (com.garvozo.ignition): a configurable property.
package com.garvozo.ignition.common.config;

public class BasicConfigurationProperty<T> extends BasicProperty<T> implements ConfigurationProperty<T> {
    /** The bundle keys of the name and group shown are not kept: the stand-in has no page that shows them. */
    public BasicConfigurationProperty(String name, String displayNameKey, String categoryKey, Class<T> type) {
        super(name, type);
    }
}
