// Stand-in for the gateway host (com.garvozo.ignition): how active a gateway of a redundant pair is.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    /** A backup that runs nothing. */
    Cold,
    /** A backup that keeps itself ready. */
    Warm,
    /** The gateway that does the work. */
    Active
}
