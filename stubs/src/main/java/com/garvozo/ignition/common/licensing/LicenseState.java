// Stand-in for the gateway host (com.garvozo.ignition): the licence state, always a trial that expires when its time is over.
package com.garvozo.ignition.common.licensing;

import java.time.Duration;
import java.time.Instant;

public final class LicenseState {
    private final Instant trialEnd;

    /** A trial that started at {@code trialStart} and lasts {@code trialLength}. */
    public LicenseState(Instant trialStart, Duration trialLength) {
        this.trialEnd = trialStart.plus(trialLength);
    }

    public LicenseMode getLicenseMode() {
        return LicenseMode.Trial;
    }

    public boolean isTrialExpired() {
        return !Instant.now().isBefore(trialEnd);
    }

    public Instant getTrialEnd() {
        return trialEnd;
    }
}
