// Stand-in for the gateway host (com.garvozo.ignition): a property; properties are equal when their names are.
package com.garvozo.ignition.common.config;

import java.io.Serializable;

public class BasicProperty<T> implements Property<T>, Serializable {
    private final String name;
    private final Class<T> type;
    protected T defaultValue;

    public BasicProperty(String name, Class<T> type) {
        this(name, type, null);
    }

    public BasicProperty(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property<?> p && name.equals(p.getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
