// Stand-in for the gateway host (com.garvozo.ignition): properties of a pipeline's notification block.
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public final class NotificationBlockProperties {
    private NotificationBlockProperties() {
    }

    /** Milliseconds to wait between two notifications of one user. */
    public static final Property<Long> TIME_BETWEEN_NOTIFICATIONS =
        new BasicProperty<>("timeBetweenNotifications", Long.class, 0L);
}
