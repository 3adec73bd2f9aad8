// Stand-in for the gateway host (com.garvozo.ignition): a property of alarms.
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;

public interface AlarmProperty<T> extends Property<T> {
}
