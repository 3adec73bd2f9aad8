// Stand-in for the gateway host (com.garvozo.ignition): a property that can be configured, e.g. a user property.
package com.garvozo.ignition.common.config;

public interface ConfigurationProperty<T> extends Property<T> {
}
