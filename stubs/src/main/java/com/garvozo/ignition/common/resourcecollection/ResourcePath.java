// Stand-in for the gateway host (com.garvozo.ignition): where a config resource lives: its type and its path.
package com.garvozo.ignition.common.resourcecollection;

public record ResourcePath(ResourceType resourceType, StringPath path) {
    public ResourceType getResourceType() {
        return resourceType;
    }

    public StringPath getPath() {
        return path;
    }

    /** The resource's name, "" for the type's root. */
    public String getName() {
        return path.getLastPathComponent();
    }

    @Override
    public String toString() {
        return resourceType + ":" + path;
    }
}
