package com.garvozo.alarming.notification.sip.content.feedback;

/**
 * Handles key-press feedback per Phrase
 */
public interface FeedbackHandler {
    /**
     * @param c character input
     * @return true if character is understood, false otherwise
     */
    public boolean input(char c);

    /**
     * @return feedback output if gathered by current operation
     */
    public String output();
}
