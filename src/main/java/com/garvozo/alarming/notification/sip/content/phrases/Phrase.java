package com.garvozo.alarming.notification.sip.content.phrases;

import javax.sound.sampled.AudioInputStream;

/**
 * Represents or generates a single audio phrase
 */
public interface Phrase {
    /**
     * @return Ignition-unique identifying name of this Phrase
     */
    String getId();

    /**
     * @return true if the phrase has been canceled, false otherwise
     */
    boolean isCanceled();

    /**
     * Cancel the phrase from rendering audio.
     */
    void cancel();

    /**
     * @return InputStream handle to specific audio phrase
     * @throws Exception of any type when something goes wrong getting audio for this phrase
     */
    AudioInputStream getAudio() throws Exception;

    /**
     * @return next phrase to go to in series, or unique default param
     */
    public String next();

    /**
     * Handle characters of asynchronous feedback from a call. Assumes these strings contain DTMF digits.
     *
     * @param c feedback character
     * @return true if feedback was understood, false otherwise
     */
    public boolean handleFeedback(char c);

    /**
     * @return unique Phrase instance duplicated from original, but not sharing data structures (deep copy)
     */
    Phrase clone();
}
