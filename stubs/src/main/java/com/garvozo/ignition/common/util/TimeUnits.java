// Stand-in for the gateway host (com.garvozo.ignition): time units and conversion to milliseconds.
package com.garvozo.ignition.common.util;

public enum TimeUnits {
    SEC(1000L),
    MIN(60_000L);

    private final long millis;

    TimeUnits(long millis) {
        this.millis = millis;
    }

    public static long toMillis(double value, TimeUnits unit) {
        return Math.round(value * unit.millis);
    }
}
