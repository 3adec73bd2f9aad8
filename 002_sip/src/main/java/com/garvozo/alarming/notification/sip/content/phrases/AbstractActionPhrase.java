package com.garvozo.alarming.notification.sip.content.phrases;

import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;

import javax.sound.sampled.AudioInputStream;

public abstract class AbstractActionPhrase extends AbstractPhrase {

    protected AbstractActionPhrase() {
        super();
    }

    protected AbstractActionPhrase(AbstractPhrase copy) {
        super(copy);
    }

    protected AbstractActionPhrase(String id, FeedbackHandler feedbackHandler) {
        super(id, feedbackHandler);
    }

    protected AbstractActionPhrase(String id) {
        super(id);
    }

    @Override
    protected AudioInputStream createAudioStream() throws Exception {
        executeAction();
        return null;
    }

    protected abstract void executeAction() throws Exception;
}
