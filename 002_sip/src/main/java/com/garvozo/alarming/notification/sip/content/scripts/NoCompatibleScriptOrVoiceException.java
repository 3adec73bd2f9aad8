package com.garvozo.alarming.notification.sip.content.scripts;

public class NoCompatibleScriptOrVoiceException extends Exception {

    NoCompatibleScriptOrVoiceException(String message) {
        super(message);
    }
}
