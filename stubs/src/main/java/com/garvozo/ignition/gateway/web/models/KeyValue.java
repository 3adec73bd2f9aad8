// Stand-in for the gateway host (com.garvozo.ignition): the primary key values of a record.
package com.garvozo.ignition.gateway.web.models;

import java.io.Serializable;
import java.util.Arrays;

public final class KeyValue implements Serializable {
    private final Object[] values;

    public KeyValue(Object... values) {
        this.values = values.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyValue && Arrays.equals(values, ((KeyValue) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
