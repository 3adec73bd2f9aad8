// Stand-in for the gateway host (com.garvozo.ignition): the gateway's alarm events, their acknowledgement, and alarm properties.
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AlarmManager {
    private final Map<UUID, AlarmEvent> events = new LinkedHashMap<>();
    private final Map<String, List<AlarmProperty<?>>> extendedProperties = new LinkedHashMap<>();

    /** Alarm properties modules add, by module id. */
    public synchronized void registerExtendedConfigProperties(String moduleId, AlarmProperty<?>[] properties) {
        extendedProperties.put(moduleId, List.of(properties));
    }

    public synchronized void unregisterExtendedConfigProperties(String moduleId) {
        extendedProperties.remove(moduleId);
    }

    public synchronized List<AlarmProperty<?>> getExtendedConfigProperties() {
        return extendedProperties.values().stream().<AlarmProperty<?>>flatMap(List::stream).toList();
    }

    /** Finds the common and the registered extended alarm properties by name. */
    public PropertyResolver getPropertyResolver() {
        return name -> {
            for (Property<?> p : CommonAlarmProperties.ALL) {
                if (p.getName().equals(name)) {
                    return p;
                }
            }
            return getExtendedConfigProperties().stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElse(null);
        };
    }

    /** A new alarm event, source {@code prov:default:/tag:<displayPath>:/alm:<name>}. */
    public synchronized AlarmEvent createEvent(String displayPath, String name, AlarmStateTransition state) {
        AlarmEvent e = new AlarmEvent(UUID.randomUUID(), QualifiedPath.of("prov", "default", "tag", displayPath,
            "alm", name));
        e.set(CommonAlarmProperties.DisplayPath, displayPath);
        e.set(CommonAlarmProperties.Name, name);
        e.set(CommonAlarmProperties.EventState, state);
        e.set(CommonAlarmProperties.EventTime, new Date());
        events.put(e.getId(), e);
        return e;
    }

    public synchronized List<AlarmEvent> getEvents() {
        return new ArrayList<>(events.values());
    }

    /** Marks the events acknowledged, by the {@code AckUser} of the data. */
    public synchronized void acknowledge(List<UUID> eventIds, EventData data) {
        for (UUID id : eventIds) {
            AlarmEvent e = events.get(id);
            if (e != null && !e.getOrDefault(CommonAlarmProperties.IsAcked)) {
                e.set(CommonAlarmProperties.AckUser, data.get(CommonAlarmProperties.AckUser));
                e.set(CommonAlarmProperties.AckTime, new Date());
                e.set(CommonAlarmProperties.IsAcked, true);
            }
        }
    }

    public synchronized void clear(UUID eventId) {
        AlarmEvent e = events.get(eventId);
        if (e != null) {
            e.set(CommonAlarmProperties.EventState, AlarmStateTransition.Clear);
        }
    }

    public synchronized void shelve(UUID eventId) {
        AlarmEvent e = events.get(eventId);
        if (e != null) {
            e.set(CommonAlarmProperties.IsShelved, true);
        }
    }
}
