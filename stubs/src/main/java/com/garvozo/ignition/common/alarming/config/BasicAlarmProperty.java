// Stand-in for the gateway host (com.garvozo.ignition): an alarm property with its display keys.
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.BasicProperty;

public class BasicAlarmProperty<T> extends BasicProperty<T> implements AlarmProperty<T> {
    private final String displayNameKey;
    private final String categoryKey;
    private final String descriptionKey;
    private final boolean optional;
    private final boolean expressionOnly;

    public BasicAlarmProperty(String name, Class<T> type, T defaultValue, String displayNameKey, String categoryKey,
                              String descriptionKey, boolean optional, boolean expressionOnly) {
        super(name, type, defaultValue);
        this.displayNameKey = displayNameKey;
        this.categoryKey = categoryKey;
        this.descriptionKey = descriptionKey;
        this.optional = optional;
        this.expressionOnly = expressionOnly;
    }

    @Override
    public String toString() {
        return "%s (%s, category %s, %s%s%s)".formatted(getName(), displayNameKey, categoryKey, descriptionKey,
            optional ? ", optional" : "", expressionOnly ? ", expression only" : "");
    }
}
