/*
 * Holds user-level configuration property constants for the SIP module; the private constructor
 * throws, so the class is never instantiated.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.ConfigurationProperty;

public final class UserProperties {
    private UserProperties() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Typed as String, keyed "user.pin", with "sip.User.pin" as its second argument and null as
     * its third.
     */
    public static final ConfigurationProperty<String> PIN =
        new BasicConfigurationProperty<>("user.pin", "sip.User.pin", null, String.class);

}
