// Stand-in for the gateway host (com.garvozo.ignition): a value with its quality.
package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

public final class QualifiedValue {
    private final Object value;
    private final DataQuality quality;

    public QualifiedValue(Object value, DataQuality quality) {
        this.value = value;
        this.quality = quality;
    }

    public Object getValue() {
        return value;
    }

    public DataQuality getQuality() {
        return quality;
    }
}
