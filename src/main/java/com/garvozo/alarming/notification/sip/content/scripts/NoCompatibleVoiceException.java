/*
 * Reports that no voice suits a locale, quoting it in the message as a normalized language tag
 * from SipLocaleUtils.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.SipLocaleUtils;

import java.util.Locale;

public class NoCompatibleVoiceException extends NoCompatibleScriptOrVoiceException {

    public NoCompatibleVoiceException(Locale locale) {
        super("No compatible voice found for locale '%s'".formatted(
                SipLocaleUtils.localeToNormalizedLanguageTag(locale)
        ));
    }
}
