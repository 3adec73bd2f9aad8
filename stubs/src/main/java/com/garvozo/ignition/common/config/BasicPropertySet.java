// Stand-in for the gateway host (com.garvozo.ignition): a property set that holds its values.
package com.garvozo.ignition.common.config;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BasicPropertySet implements PropertySet, Serializable {
    private final Map<Property<?>, Object> values = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        return (T) values.get(property);
    }

    /** Sets the value; null removes it. */
    public <T> void set(Property<T> property, T value) {
        if (value == null) {
            values.remove(property);
        } else {
            values.put(property, value);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
