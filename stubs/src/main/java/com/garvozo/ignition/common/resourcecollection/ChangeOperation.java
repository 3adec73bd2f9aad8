// Stand-in for the gateway host (com.garvozo.ignition): a change to the config resources.
package com.garvozo.ignition.common.resourcecollection;

public sealed interface ChangeOperation permits ChangeOperation.CreateResourceOperation {
    static CreateResourceOperation newCreateOp(Resource resource) {
        return new CreateResourceOperation(resource);
    }

    /** Creates the resource; refused if one exists at its path. */
    record CreateResourceOperation(Resource resource) implements ChangeOperation {
    }
}
