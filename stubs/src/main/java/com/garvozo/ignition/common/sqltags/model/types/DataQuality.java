// Stand-in for the gateway host (com.garvozo.ignition): the quality of a value.
package com.garvozo.ignition.common.sqltags.model.types;

public enum DataQuality {
    GOOD_DATA(192),
    /** A value refers to something that could not be found. */
    REFERENCE_NOT_FOUND(12);

    private final int intValue;

    DataQuality(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public boolean isGood() {
        return this == GOOD_DATA;
    }
}
