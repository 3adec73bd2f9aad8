package com.garvozo.alarming.notification.sip.content.phrases;

import com.garvozo.alarming.notification.sip.content.PhraseId;
import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;
import com.garvozo.alarming.notification.sip.content.feedback.NoOpFeedbackHandler;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import javax.sound.sampled.AudioInputStream;

public abstract class AbstractPhrase implements Phrase {

    protected static final LoggerEx LOGGER = LoggerEx.newBuilder().build("alarm.Notification.Voice.Phrases");

    String id;
    /**
     * Volatile because cancel can come from the feedback thread while another thread is playing.
     */
    volatile boolean canceled;

    String next;
    String defaultNext;

    FeedbackHandler feedback;
    int feedbackTimeAllowanceSec;
    int feedbackCounter;

    protected AbstractPhrase() {
        this.id = PhraseId.randomId(this.getClass().getSimpleName()); // Use class name since we don't yet have a specific instance
        canceled = false;
        feedback = new NoOpFeedbackHandler();
        feedbackTimeAllowanceSec = 0;
        feedbackCounter = 0;
        defaultNext = "_next_";
    }

    protected AbstractPhrase(String id) {
        this.id = id;
        canceled = false;
        feedback = new NoOpFeedbackHandler();
        feedbackTimeAllowanceSec = 0;
        feedbackCounter = 0;
        defaultNext = "_next_";
    }

    protected AbstractPhrase(String id, FeedbackHandler feedback) {
        this.id = id;
        canceled = false;
        feedbackCounter = 0;
        defaultNext = "_next_";
        // Uses the setter so that a null handler becomes a no-op handler.
        setFeedbackHandler(feedback);
    }

    protected AbstractPhrase(AbstractPhrase copy) {
        // Keeps the same id, so a clone lands under the same key in a copied Script. The copy
        // shares the feedback handler instance, while next, canceled and the counter start at
        // their defaults.
        this.id = copy.id;
        setFeedbackHandler(copy.feedback);
        this.feedbackTimeAllowanceSec = copy.feedbackTimeAllowanceSec;
        this.defaultNext = copy.defaultNext;
    }

    public FeedbackHandler getFeedbackHandler() {
        return feedback;
    }

    public AbstractPhrase setFeedbackHandler(FeedbackHandler feedback) {
        // The handler is never null, because cancel and waitForFeedback lock on it.
        this.feedback = (feedback == null) ? new NoOpFeedbackHandler() : feedback;
        return this;
    }

    /**
     * Set time window in which to register digit press feedback from user
     *
     * @param seconds allowance in seconds. Phrase will not end playback until time is up, even if handler is provided.
     */
    public AbstractPhrase setFeedbackTimeAllowance(int seconds) {
        feedbackTimeAllowanceSec = seconds;
        return this;
    }

    /**
     * @return Time in seconds that system will wait for feedback input
     */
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
            // Wakes waitForFeedback so it can see the cancel.
            feedback.notifyAll(); // Stop waiting for feedback
        }
    }

    protected void waitForFeedback() {
        synchronized (feedback) {
            // Each pass counts as one second, even after an early wakeup. An allowance of 5 allows
            // up to 5 passes, and 0 means no waiting at all.
            while ((next == null || (feedback.output() == null)) && !isCanceled()
                    && (feedbackTimeAllowanceSec > feedbackCounter)) {
                try {
                    LOGGER.tracef("(%s) Waiting for feedback, %d/%d",
                            getId(), feedbackCounter, feedbackTimeAllowanceSec);
                    feedback.wait(1000); // Wait for callback from handleFeedback() or 1 second passes
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); // keep the interrupt for the caller, and stop waiting
                    break;
                } catch (Exception e) {
                    // gavel-drop
                }
                feedbackCounter++;
            }
        }
    }

    @Override
    public String next() {
        waitForFeedback();
        // With no feedback target, the result is defaultNext, which is "_next_" unless changed.
        return next == null ? getDefaultNext() : next;
    }

    /**
     * Handle characters of asynchronous feedback from a call. Assumes these strings contain DTMF digits.
     *
     * @param c feedback character
     * @return true if feedback was understood, false otherwise
     */
    @Override
    public boolean handleFeedback(char c) {
        boolean ret = feedback != null && feedback.input(c);
        LOGGER.debugf("(%s) Received feedback '%s'. Consumed? %s", id, c, ret);
        // Once the handler has produced an output, the phrase jumps to it and stops its playback.
        if (ret && feedback.output() != null) {
            transitionToPhrase(feedback.output());
        }
        return ret;
    }

    protected String getDefaultNext() {
        return (defaultNext == null) ? "_next_" : defaultNext;
    }

    public void setDefaultNext(String defaultNext) {
        this.defaultNext = defaultNext;
    }

    protected void transitionToPhrase(String target) {
        // Set before cancel so that the woken waiter already sees the target.
        next = target;
        cancel();
    }

    protected void reset() {
        next = null;
        canceled = false;
        feedbackCounter = 0;
    }

    @Override
    public AudioInputStream getAudio() throws Exception {
        // Cleared on every fetch, so a repeated phrase starts uncanceled with a fresh feedback
        // window.
        reset();
        return createAudioStream();
    }

    protected abstract AudioInputStream createAudioStream() throws Exception;

    @Override
    public String toString() {
        return id;
    }

    @Override
    public Phrase clone() {
        return (Phrase) CloneUtil.cloneByCopyConstructor(this);
    }
}
