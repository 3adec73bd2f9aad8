// Stand-in for the gateway host (com.garvozo.ignition): whether this gateway is the active one, and who to tell when that changes.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RedundancyManager {
    private final List<RedundancyStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile RedundancyState state;

    public RedundancyManager(ActivityLevel activityLevel) {
        this.state = new RedundancyState(activityLevel);
    }

    public boolean isActive() {
        return state.getActivityLevel() == ActivityLevel.Active;
    }

    public RedundancyState getCurrentState() {
        return state;
    }

    public void addRedundancyStateListener(RedundancyStateListener listener) {
        listeners.add(listener);
    }

    public void removeRedundancyStateListener(RedundancyStateListener listener) {
        listeners.remove(listener);
    }

    /** Changes the activity level and tells the listeners (nothing if it is the level already). */
    public void setActivityLevel(ActivityLevel level) {
        synchronized (this) {
            if (state.getActivityLevel() == level) {
                return;
            }
            state = new RedundancyState(level);
        }
        RedundancyState newState = state;
        listeners.forEach(l -> l.redundancyStateChanged(newState));
    }
}
