// Stand-in for the gateway host (com.garvozo.ignition): a type of config resource, named by module id and type id.
package com.garvozo.ignition.common.resourcecollection;

public record ResourceType(String moduleId, String typeId) {
    /** The path of the resource with the name; a blank name is the type's root. */
    public ResourcePath childPath(String name) {
        return new ResourcePath(this, StringPath.parse(name));
    }

    @Override
    public String toString() {
        return moduleId + "/" + typeId;
    }
}
