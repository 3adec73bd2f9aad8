package com.garvozo.alarming.notification.sip.content.phrases;

import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;

import javax.sound.sampled.AudioInputStream;

/**
 * A Phrase with no audio content, but feedback/teminator to continue to a different place after a timeout
 */
public class EmptyPhrase extends AbstractPhrase {

    public EmptyPhrase() {
        super();
    }

    public EmptyPhrase(String id) {
        super(id);
    }

    public EmptyPhrase(EmptyPhrase copy) {
        super(copy);
    }

    /**
     * @param timeout Time in seconds for this phrase before triggering default next item
     * @param keypadHandler Get immediate transition to another phrase on user feedback
     */
    public EmptyPhrase(int timeout, FeedbackHandler keypadHandler) {
        // Timeout is in seconds; no id is passed, so the id is whatever the no-argument parent
        // constructor gives.
        super();
        setFeedbackTimeAllowance(timeout);
        setFeedbackHandler(keypadHandler);
    }

    @Override
    protected AudioInputStream createAudioStream() throws Exception {
        // No audio, so the phrase only waits for feedback or its timeout.
        return null;
    }
}
