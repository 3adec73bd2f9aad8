// Stand-in for the gateway host (com.garvozo.ignition): formatting of durations for display.
package com.garvozo.ignition.common;

public final class FormatUtil {
    private FormatUtil() {
    }

    /** E.g. "1h 2m 5s", "2m 0s", "5s". */
    public static String formatDuration(long millis) {
        long s = Math.max(0, millis) / 1000;
        long h = s / 3600;
        long m = s / 60 % 60;
        s %= 60;
        return h > 0 ? "%dh %dm %ds".formatted(h, m, s) : m > 0 ? "%dm %ds".formatted(m, s) : s + "s";
    }

    public static String formatDurationSince(long startMillis) {
        return formatDuration(System.currentTimeMillis() - startMillis);
    }
}
