// Stand-in for the gateway host (com.garvozo.ignition): a property a notification profile offers to the pipeline's notification block.
package com.garvozo.ignition.alarming.common.notification;

import com.garvozo.ignition.common.config.Property;

public interface NotificationProfileProperty<T> extends Property<T> {
}
