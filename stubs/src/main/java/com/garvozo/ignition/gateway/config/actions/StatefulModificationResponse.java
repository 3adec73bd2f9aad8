// Stand-in for the gateway host (com.garvozo.ignition): how a change of config resources went.
package com.garvozo.ignition.gateway.config.actions;

public sealed interface StatefulModificationResponse {
    record Success() implements StatefulModificationResponse {
    }

    record Failure(Exception error) implements StatefulModificationResponse {
    }
}
