// Stand-in for the gateway host (com.garvozo.ignition): who last changed a resource, and when.
package com.garvozo.ignition.common.resourcecollection;

import java.time.Instant;

public record LastModification(String actor, Instant timestamp) {
    /** The resource, marked as changed now by the actor. */
    public static Resource update(Resource resource, String actor) {
        return resource.withLastModification(new LastModification(actor, Instant.now()));
    }
}
