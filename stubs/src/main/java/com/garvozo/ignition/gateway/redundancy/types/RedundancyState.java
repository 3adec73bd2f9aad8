// Stand-in for the gateway host (com.garvozo.ignition): the redundancy state of this gateway.
package com.garvozo.ignition.gateway.redundancy.types;

public final class RedundancyState {
    private final ActivityLevel activityLevel;

    public RedundancyState(ActivityLevel activityLevel) {
        this.activityLevel = activityLevel;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    @Override
    public String toString() {
        return activityLevel.toString();
    }
}
