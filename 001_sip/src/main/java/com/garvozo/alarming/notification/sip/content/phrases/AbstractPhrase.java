package com.garvozo.alarming.notification.sip.content.phrases;

import com.garvozo.alarming.notification.sip.content.PhraseId;
import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;
import com.garvozo.alarming.notification.sip.content.feedback.NoOpFeedbackHandler;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import javax.sound.sampled.AudioInputStream;

public abstract class AbstractPhrase implements Phrase {
    protected final static LoggerEx LOGGER = LoggerEx.newBuilder().build("alarm.Notification.Voice.Phrases");

    String id;
    volatile boolean canceled = false;
    String next;
    String defaultNext = "_next_";
    FeedbackHandler feedback = new NoOpFeedbackHandler();
    int feedbackTimeAllowanceSec = 0;
    int feedbackCounter = 0;

    public AbstractPhrase() {
        id = PhraseId.randomId(getClass().getSimpleName());
    }

    public AbstractPhrase(String id) {
        this.id = id;
    }

    public AbstractPhrase(String id, FeedbackHandler feedback) {
        this.id = id;
        setFeedbackHandler(feedback);
    }

    public AbstractPhrase(AbstractPhrase copy) {
        id = copy.id;
        setFeedbackHandler(copy.feedback);
        feedbackTimeAllowanceSec = copy.feedbackTimeAllowanceSec;
        defaultNext = copy.defaultNext;
        // don't copy the canceled state
    }

    public FeedbackHandler getFeedbackHandler() {
        return feedback;
    }

    public AbstractPhrase setFeedbackHandler(FeedbackHandler feedback) {
        this.feedback = feedback == null ? new NoOpFeedbackHandler() : feedback;
        return this;
    }

    public AbstractPhrase setFeedbackTimeAllowance(int seconds) {
        feedbackTimeAllowanceSec = seconds;
        return this;
    }

    public int getFeedbackTimeAllowance() {
        return feedbackTimeAllowanceSec;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void cancel() {
        canceled = true;
        synchronized (feedback) {
            feedback.notifyAll();
        }
    }

    protected void waitForFeedback() {
        synchronized (feedback) {
            // only wait if input has not been already received, if not canceled and while time allowance remains.
            while ((next == null || feedback.output() == null) && !isCanceled() && feedbackTimeAllowanceSec > feedbackCounter) {
                try {
                    LOGGER.tracef("(%s) Waiting for feedback, %d/%d", getId(), feedbackCounter, feedbackTimeAllowanceSec);
                    feedback.wait(1000);
                }
                catch (Exception e) {
                    // ok
                }
                feedbackCounter++;
            }
        }
    }

    @Override
    public String next() {
        waitForFeedback();

        return next == null ? getDefaultNext() : next;
    }

    public boolean handleFeedback(char digit) {
        boolean consumed = feedback == null ? false : feedback.input(digit);
        LOGGER.debugf("(%s) Received feedback '%s'. Consumed? %s", id, digit, consumed);
        if (consumed && feedback.output() != null) {
            transitionToPhrase(feedback.output());
        }
        return consumed;
    }

    protected String getDefaultNext() {
        return defaultNext == null ? "_next_" : defaultNext;
    }

    public void setDefaultNext(String defaultNext) {
        this.defaultNext = defaultNext;
    }

    protected void transitionToPhrase(String target) {
        next = target;
        cancel();
    }

    /**
     * Resets the per-playback state (next transition, canceled flag and feedback counter) so the phrase
     * can be played more than once. Called from {@link #getAudio()} before the audio stream is created.
     */
    protected void reset() {
        next = null;
        canceled = false;
        feedbackCounter = 0;
    }

    public AudioInputStream getAudio() throws Exception {
        reset();
        return createAudioStream();
    }

    abstract protected AudioInputStream createAudioStream() throws Exception;

    @Override
    public String toString() {
        return id.toString();
    }

    @Override
    public Phrase clone() {
        return (Phrase) CloneUtil.cloneByCopyConstructor(this);
    }
}
