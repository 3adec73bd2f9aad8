/*
 * Compares each delimiter-terminated digit series from SeriesHandler with one desired string,
 * returning the hit target on a match and the miss target otherwise.
 */
package com.garvozo.alarming.notification.sip.content.feedback;

import com.garvozo.ignition.common.TypeUtilities;

/**
 * Matches a series of DTMF digits with a target string of digit characters.
 */
public class SeriesMatchHandler extends SeriesHandler {

    String desired;
    String hitTarget;
    String missTarget;

    public SeriesMatchHandler(String desiredSequence, String matchTarget, String missTarget) {
        super();
        this.desired = desiredSequence;
        this.hitTarget = matchTarget;
        this.missTarget = missTarget;
    }

    public void setDesiredSequence(String desiredSequence) {
        this.desired = desiredSequence;
    }

    @Override
    protected String processSequence(String sequence) {
        // For example, with desired "123", keys 1, 2, 3 and # pass "123" here and yield hitTarget,
        // while any other series yields missTarget.
        if (TypeUtilities.equalsIgnoreCase(desired, sequence)) {
            return hitTarget;
        } else {
            return missTarget;
        }
    }
}
