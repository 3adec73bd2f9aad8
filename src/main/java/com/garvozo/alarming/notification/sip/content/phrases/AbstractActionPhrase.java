package com.garvozo.alarming.notification.sip.content.phrases;

import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;

import javax.sound.sampled.AudioInputStream;

/**
 * An abstract phrase that runs some code instead of producing audio.
 * {@link #createAudioStream()} executes the action and always returns null.
 */
public abstract class AbstractActionPhrase extends AbstractPhrase {

    public AbstractActionPhrase() {
        super();
    }

    public AbstractActionPhrase(AbstractPhrase copy) {
        super(copy);
    }

    public AbstractActionPhrase(String id, FeedbackHandler handler) {
        super(id, handler);
    }

    public AbstractActionPhrase(String id) {
        super(id);
    }

    protected AudioInputStream createAudioStream() throws Exception {
        // Runs before the return, so an exception from the action propagates out, and null is
        // returned only after the action completes.
        executeAction();
        return null;
    }

    abstract protected void executeAction() throws Exception;
}
