// Stand-in for the gateway host (com.garvozo.ignition): finds a property by its name.
package com.garvozo.ignition.common.config;

public interface PropertyResolver {
    /** The property with the name, null if unknown. */
    Property<?> resolve(String name);
}
