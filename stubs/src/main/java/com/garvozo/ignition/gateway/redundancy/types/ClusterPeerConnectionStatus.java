// Stand-in for the gateway host (com.garvozo.ignition): the connection to the other gateway of a redundant pair.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ClusterPeerConnectionStatus {
    Connected,
    Disconnected
}
