/*
 * Reports that no script suits a locale, quoting it as the normalized language tag produced by
 * SipLocaleUtils.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.SipLocaleUtils;

import java.util.Locale;

public class NoCompatibleScriptException extends NoCompatibleScriptOrVoiceException {

    public NoCompatibleScriptException(Locale locale) {
        super("No compatible script found for locale '%s'".formatted(
                SipLocaleUtils.localeToNormalizedLanguageTag(locale)
        ));
    }
}
