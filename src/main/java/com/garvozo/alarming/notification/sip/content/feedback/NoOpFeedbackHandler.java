/*
 * Feedback handler that rejects every key and never yields a target phrase id.
 */
package com.garvozo.alarming.notification.sip.content.feedback;

public class NoOpFeedbackHandler implements FeedbackHandler {
    @Override
    public boolean input(char c) {
        return false;
    }

    @Override
    public String output() {
        return null;
    }
}
