// Stand-in for the gateway host (com.garvozo.ignition): values by property.
package com.garvozo.ignition.common.config;

public interface PropertySet {
    /** The value held for the property, null if none. */
    <T> T get(Property<T> property);

    default <T> T getOrElse(Property<T> property, T otherwise) {
        T value = get(property);
        return value == null ? otherwise : value;
    }

    /** The value held, else the property's default. */
    default <T> T getOrDefault(Property<T> property) {
        return getOrElse(property, property.getDefaultValue());
    }
}
