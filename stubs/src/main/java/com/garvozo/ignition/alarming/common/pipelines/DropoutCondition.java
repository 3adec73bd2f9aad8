// Stand-in for the gateway host (com.garvozo.ignition): when a pipeline stops notifying about an alarm.
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.Collection;

public enum DropoutCondition {
    Acknowledged,
    Cleared,
    Shelved;

    public boolean isMet(AlarmEvent event) {
        return switch (this) {
            case Acknowledged -> event.getOrDefault(CommonAlarmProperties.IsAcked);
            case Cleared -> event.getOrDefault(CommonAlarmProperties.EventState) == AlarmStateTransition.Clear;
            case Shelved -> event.getOrDefault(CommonAlarmProperties.IsShelved);
        };
    }

    /** Whether the event meets any of the conditions. */
    public static boolean drop(Collection<DropoutCondition> conditions, AlarmEvent event) {
        return conditions.stream().anyMatch(c -> c.isMet(event));
    }
}
