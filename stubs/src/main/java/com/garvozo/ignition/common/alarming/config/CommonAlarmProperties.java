// Stand-in for the gateway host (com.garvozo.ignition): the properties every alarm event has.
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;

import java.util.Date;
import java.util.List;

public final class CommonAlarmProperties {
    private CommonAlarmProperties() {
    }

    public static final AlarmProperty<String> Name = prop("name", String.class, null);
    public static final AlarmProperty<String> DisplayPath = prop("displayPath", String.class, null);
    public static final AlarmProperty<AlarmStateTransition> EventState =
        prop("eventState", AlarmStateTransition.class, AlarmStateTransition.Active);
    public static final AlarmProperty<Date> EventTime = prop("eventTime", Date.class, null);
    public static final AlarmProperty<Boolean> IsAcked = prop("isAcked", Boolean.class, false);
    public static final AlarmProperty<QualifiedPath> AckUser = prop("ackUser", QualifiedPath.class, null);
    public static final AlarmProperty<Date> AckTime = prop("ackTime", Date.class, null);
    public static final AlarmProperty<Boolean> IsShelved = prop("isShelved", Boolean.class, false);

    public static final List<AlarmProperty<?>> ALL =
        List.of(Name, DisplayPath, EventState, EventTime, IsAcked, AckUser, AckTime, IsShelved);

    private static <T> AlarmProperty<T> prop(String name, Class<T> type, T defaultValue) {
        return new BasicAlarmProperty<>(name, type, defaultValue, "alarm.props." + name, "alarm.props.category.Event",
            "alarm.props." + name + ".Desc", false, false);
    }
}
