// Stand-in for the gateway host (com.garvozo.ignition): null-safe value helpers.
package com.garvozo.ignition.common;

import java.util.Objects;

public final class TypeUtilities {
    private TypeUtilities() {
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
