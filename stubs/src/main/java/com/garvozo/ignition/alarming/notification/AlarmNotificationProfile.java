// Stand-in for the gateway host (com.garvozo.ignition): a profile that notifies users of alarms.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.Collection;
import java.util.Map;

public interface AlarmNotificationProfile {
    String getName();

    /** The id of the profile's type. */
    String getProfileType();

    Collection<ContactType> getSupportedContactTypes();

    /** What the pipeline's notification block may set for this profile. */
    Collection<NotificationProfileProperty<?>> getProperties();

    ProfileStatus getStatus();

    void onStartup();

    void onShutdown();

    /** Diagnostic context (MDC) for what the profile logs while it handles the next notification; null clears it. */
    void setContextMap(Map<String, String> contextMap);

    void sendNotification(NotificationContext context);
}
