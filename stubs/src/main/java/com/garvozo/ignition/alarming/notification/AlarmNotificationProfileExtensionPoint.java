// Stand-in for the gateway host (com.garvozo.ignition): an extension point that creates alarm notification profiles from config resources.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class AlarmNotificationProfileExtensionPoint<C> extends ExtensionPoint<C> {
    /** The bundle keys of the type's name and description are not kept: the stand-in shows neither. */
    protected AlarmNotificationProfileExtensionPoint(String typeId, String nameKey, String descriptionKey,
                                                     Class<C> settingsType) {
        super(typeId, AlarmNotificationProfileConfig.class, settingsType);
    }

    public abstract AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
        C settings) throws Exception;
}
