package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.ConfigurationProperty;

public class UserProperties {
    public static final ConfigurationProperty<String> PIN =
                new BasicConfigurationProperty("user.pin", "sip.User.pin", null, String.class);

}
