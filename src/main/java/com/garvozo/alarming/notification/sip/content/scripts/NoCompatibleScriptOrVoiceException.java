/*
 * Checked exception raised when building a script finds no compatible script or voice, optionally
 * with a detail message.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

public class NoCompatibleScriptOrVoiceException extends Exception {
    public NoCompatibleScriptOrVoiceException() {
        super();
    }

    public NoCompatibleScriptOrVoiceException(String details) {
        super(details);
    }

}
