/*
 * Declares the settings of a SIP call notification profile and one per-alarm custom message
 * property. The static block gathers five profile properties into PROPERTIES and then assigns
 * their defaults. The defaults are set through casts to BasicNotificationProfileProperty because
 * the constants are typed as the interface, which has no setter.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.alarming.common.notification.BasicNotificationProfileProperty;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.BasicAlarmProperty;

import java.util.ArrayList;
import java.util.Collection;

public class CallProperties {

    /** Whether or not the contact should require that the user enter a PIN */
    public static final NotificationProfileProperty<Boolean> RequirePIN =
        new BasicNotificationProfileProperty<>("voice.requirePin", "sip.properties.RequirePin.Name", null,
            Boolean.class);

    /** Whether or not the contact should have extended controls for acknowledging, ignoring alarms */
    public static final NotificationProfileProperty<Boolean> AllowAck =
        new BasicNotificationProfileProperty<>("voice.allowAck", "sip.properties.AllowAck.Name", null, Boolean.class);

    public static final NotificationProfileProperty<Boolean> TestMode =
        new BasicNotificationProfileProperty<>("testMode", "sip.properties.TestMode.Name", null, Boolean.class);

    /**
     * Built with a null third constructor argument, like the other profile properties; its default
     * of 0 is assigned in the static block below.
     */
    public static final NotificationProfileProperty<Integer> RetriesPerContact =
        new BasicNotificationProfileProperty<>("retriesPerContact", "sip.properties.RetriesPerContact.Name", null,
            Integer.class);

    public static final NotificationProfileProperty<Integer> DelayBetweenRetries =
        new BasicNotificationProfileProperty<>("delayBetweenRetries", "sip.properties.DelayBetweenRetries.Name", null,
            Integer.class);

    /**
     * Per-alarm string property with an empty-string default; the same message key is passed for
     * two of its string arguments.
     */
    public static final AlarmProperty<String> CUSTOM_MESSAGE = new BasicAlarmProperty<>(
        "voip.customMessage",
        String.class,
        "",
        "sip.properties.ExtendedConfig.CustomMessage",
        "sip.properties.ExtendedConfig.Category",
        "sip.properties.ExtendedConfig.CustomMessage",
        true,
        false
    );

    /**
     * Mutable list filled once in the static initializer; CUSTOM_MESSAGE is not added to it.
     */
    public static final Collection<NotificationProfileProperty<?>> PROPERTIES = new ArrayList<>();

    static {
        // ArrayList keeps insertion order, so TestMode iterates last even though it is declared
        // third.
        PROPERTIES.add(RequirePIN);
        PROPERTIES.add(AllowAck);
        PROPERTIES.add(RetriesPerContact);
        PROPERTIES.add(DelayBetweenRetries);
        PROPERTIES.add(TestMode);

        ((BasicNotificationProfileProperty<Boolean>) RequirePIN).setDefaultValue(false);
        ((BasicNotificationProfileProperty<Boolean>) AllowAck).setDefaultValue(true);
        ((BasicNotificationProfileProperty<Integer>) RetriesPerContact).setDefaultValue(0);
        ((BasicNotificationProfileProperty<Integer>) DelayBetweenRetries).setDefaultValue(0);
        ((BasicNotificationProfileProperty<Boolean>) TestMode).setDefaultValue(false);
    }

}
