/*
 * Reports that a voice is unavailable, using one fixed message without parameters.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

public class VoiceUnavailableException extends NoCompatibleScriptOrVoiceException {

    public VoiceUnavailableException() {
        super("Voice is not available, demo may be expired.");
    }
}
