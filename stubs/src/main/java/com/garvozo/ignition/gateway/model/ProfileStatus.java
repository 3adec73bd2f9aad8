// Stand-in for the gateway host (com.garvozo.ignition): the state of a profile as the gateway shows it, with a message.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.i18n.LocalizedString;

public final class ProfileStatus {
    public enum State {
        Good,
        Errored,
        Unknown
    }

    public static final ProfileStatus UNKNOWN = new ProfileStatus(State.Unknown, new LocalizedString("words.unknown"));

    private final State state;
    private final LocalizedString message;

    public ProfileStatus(State state, LocalizedString message) {
        this.state = state;
        this.message = message;
    }

    public State getState() {
        return state;
    }

    public LocalizedString getMessage() {
        return message;
    }

    /** E.g. "Good: Registered". */
    @Override
    public String toString() {
        return state + ": " + message;
    }
}
