// Stand-in for the gateway host (com.garvozo.ignition): told when the redundancy state changes.
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyStateListener {
    void redundancyStateChanged(RedundancyState newState);

    /** Not called by the stand-in, which has no peer gateway to lose. */
    void redundancyConnStatusChanged(ClusterPeerConnectionStatus status);
}
