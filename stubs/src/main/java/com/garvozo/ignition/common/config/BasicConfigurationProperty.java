// Stand-in for the gateway host (com.garvozo.ignition): a configurable property.
package com.garvozo.ignition.common.config;

public class BasicConfigurationProperty<T> extends BasicProperty<T> implements ConfigurationProperty<T> {
    private final String displayNameKey;
    private final String categoryKey;

    public BasicConfigurationProperty(String name, String displayNameKey, String categoryKey, Class<T> type) {
        super(name, type);
        this.displayNameKey = displayNameKey;
        this.categoryKey = categoryKey;
    }

    @Override
    public String getDisplayNameKey() {
        return displayNameKey;
    }

    /** Bundle key of the group the property is shown in, null if none. */
    public String getCategoryKey() {
        return categoryKey;
    }
}
