// Stand-in for the gateway host (com.garvozo.ignition): a named, typed property of a property set.
package com.garvozo.ignition.common.config;

public interface Property<T> {
    String getName();

    Class<T> getType();

    /** The value when a set holds none; may be null. */
    T getDefaultValue();
}
