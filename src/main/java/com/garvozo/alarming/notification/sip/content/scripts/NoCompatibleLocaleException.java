/*
 * Raised when no locale matches a requested language code; the message quotes that code.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

public class NoCompatibleLocaleException extends NoCompatibleScriptOrVoiceException {

    public NoCompatibleLocaleException(String lang) {
        super("Could not find compatible locale for language code '%s'".formatted(lang));
    }
}
