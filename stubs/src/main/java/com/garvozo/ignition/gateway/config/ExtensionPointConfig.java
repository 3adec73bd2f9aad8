// Stand-in for the gateway host (com.garvozo.ignition): a config resource of an extension point: common profile part, type id, type settings.
package com.garvozo.ignition.gateway.config;

/**
 * @param type     the id of the extension point type that makes the profile
 * @param profile  the part every profile of the resource type has
 * @param settings the settings of the extension point type
 */
public record ExtensionPointConfig<P, S>(String type, P profile, S settings) {
}
