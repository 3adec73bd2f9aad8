// Stand-in for the gateway host (com.garvozo.ignition): how a change of config resources went.
package com.garvozo.ignition.gateway.config.actions;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.List;

public sealed interface StatefulModificationResponse {
    record Success(List<ResourcePath> changed) implements StatefulModificationResponse {
    }

    record Failure(Exception error) implements StatefulModificationResponse {
    }
}
