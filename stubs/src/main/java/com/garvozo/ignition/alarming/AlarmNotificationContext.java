// Stand-in for the gateway host (com.garvozo.ignition): the alarm notification service modules subscribe to.
package com.garvozo.ignition.alarming;

import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;

public class AlarmNotificationContext {
    private final AlarmNotificationManager alarmNotificationManager;

    public AlarmNotificationContext(AlarmNotificationManager alarmNotificationManager) {
        this.alarmNotificationManager = alarmNotificationManager;
    }

    public AlarmNotificationManager getAlarmNotificationManager() {
        return alarmNotificationManager;
    }
}
