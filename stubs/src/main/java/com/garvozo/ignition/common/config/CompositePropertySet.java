// Stand-in for the gateway host (com.garvozo.ignition): several property sets read as one, the first holding a value wins.
package com.garvozo.ignition.common.config;

import java.util.List;

public class CompositePropertySet implements PropertySet {
    private final List<PropertySet> sets;

    public CompositePropertySet(PropertySet... sets) {
        this.sets = List.of(sets);
    }

    @Override
    public <T> T get(Property<T> property) {
        for (PropertySet s : sets) {
            T value = s.get(property);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
