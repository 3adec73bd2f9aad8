package com.garvozo.alarming.notification.sip;

import java.util.Locale;

/**
 * Locale helpers shared by the call scripts.
 */
public final class SipLocaleUtils {
    private SipLocaleUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @return the BCP 47 language tag of the locale ("es", "en-US"), used as the name of call script resources;
     * null for a null locale.
     */
    public static String localeToNormalizedLanguageTag(Locale locale) {
        // Default call script resources are looked up and created under this name, so changing the
        // format changes which resource matches.
        return locale == null ? null : locale.toLanguageTag();
    }
}
