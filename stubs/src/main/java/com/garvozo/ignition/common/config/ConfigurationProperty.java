// Stand-in for the gateway host (com.garvozo.ignition): a property that can be configured, with a display name.
package com.garvozo.ignition.common.config;

public interface ConfigurationProperty<T> extends Property<T> {
    /** Bundle key of the name shown for the property. */
    String getDisplayNameKey();
}
