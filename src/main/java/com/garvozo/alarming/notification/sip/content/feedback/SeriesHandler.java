package com.garvozo.alarming.notification.sip.content.feedback;

/**
 * Feedback handler for Series of digits leading to an action.
 * Digits are buffered until the delimiter character is received.
 */
abstract public class SeriesHandler implements FeedbackHandler {
    StringBuilder buffer;
    char delimiter;
    String transition;

    public SeriesHandler() {
        buffer = new StringBuilder();
        delimiter = '#';
        transition = null;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public boolean input(char c) {
        // Cleared on every key, so output is set only right after the delimiter.
        transition = null;
        if (c == delimiter) {
            // The delimiter itself is never buffered, and the buffer restarts for the next series.
            transition = processSequence(buffer.toString());
            buffer.setLength(0);
        } else {
            buffer.append(c);
        }
        // Every character is accepted, so other handlers never see these keys.
        return true;
    }

    @Override
    public String output() {
        return transition;
    }

    /**
     * @param sequence the string formed by processable characters until a delimiter character was found. DTMF digits.
     * @return phraseId to go to next.
     */
    abstract protected String processSequence(String sequence);
}
