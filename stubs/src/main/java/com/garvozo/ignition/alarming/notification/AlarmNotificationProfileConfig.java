// Stand-in for the gateway host (com.garvozo.ignition): the common part of an alarm notification profile kept as config resource.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;

/** @param enabled a disabled profile is not created */
public record AlarmNotificationProfileConfig(boolean enabled) {
    public static final ResourceType RESOURCE_TYPE =
        new ResourceType("com.garvozo.alarm-notification", "alarm-notification-profile");

    /** Profiles are stored as {@link ExtensionPointConfig}s: this config, the extension point's type id and its settings. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final ResourceTypeMeta<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> META =
        ResourceTypeMeta.newBuilder((Class) ExtensionPointConfig.class)
            .resourceType(RESOURCE_TYPE)
            .build();
}
