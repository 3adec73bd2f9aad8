// Stand-in for the gateway host (com.garvozo.ignition): a notification profile property with a settable default.
package com.garvozo.ignition.alarming.common.notification;

import com.garvozo.ignition.common.config.BasicProperty;

public class BasicNotificationProfileProperty<T> extends BasicProperty<T> implements NotificationProfileProperty<T> {
    private final String displayNameKey;
    private final String descriptionKey;

    public BasicNotificationProfileProperty(String name, String displayNameKey, String descriptionKey, Class<T> type) {
        super(name, type);
        this.displayNameKey = displayNameKey;
        this.descriptionKey = descriptionKey;
    }

    public void setDefaultValue(T value) {
        this.defaultValue = value;
    }

    @Override
    public String toString() {
        return getName() + " (" + displayNameKey + (descriptionKey == null ? "" : ", " + descriptionKey) + ")";
    }
}
