// Stand-in for the gateway host (com.garvozo.ignition): copies an object through its copy constructor.
package com.garvozo.ignition.common.util;

import java.lang.reflect.Constructor;

public final class CloneUtil {
    private CloneUtil() {
    }

    /** {@code new C(original)} for the object's own class C; fails if C has no such constructor. */
    public static Object cloneByCopyConstructor(Object original) {
        Class<?> c = original.getClass();
        try {
            Constructor<?> copy = c.getDeclaredConstructor(c);
            copy.setAccessible(true);
            return copy.newInstance(original);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c.getName() + " cannot be copied by a copy constructor", e);
        }
    }
}
