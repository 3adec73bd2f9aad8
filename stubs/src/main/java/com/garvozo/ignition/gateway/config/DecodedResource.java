// Stand-in for the gateway host (com.garvozo.ignition): a config resource decoded into its config class.
package com.garvozo.ignition.gateway.config;

public record DecodedResource<T>(String name, T config) {
}
