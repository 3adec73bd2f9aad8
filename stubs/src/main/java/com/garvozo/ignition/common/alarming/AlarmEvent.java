// Stand-in for the gateway host (com.garvozo.ignition): an alarm event and its properties (state, display path, ack ...).
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;

import java.util.UUID;

public class AlarmEvent extends BasicPropertySet {
    private final UUID id;
    private final QualifiedPath source;

    public AlarmEvent(UUID id, QualifiedPath source) {
        this.id = id;
        this.source = source;
    }

    public UUID getId() {
        return id;
    }

    public QualifiedPath getSource() {
        return source;
    }

    public String getDisplayPathOrSource() {
        String displayPath = get(CommonAlarmProperties.DisplayPath);
        return displayPath == null || displayPath.isBlank() ? source.toString() : displayPath;
    }
}
