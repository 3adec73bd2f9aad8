package com.garvozo.alarming.notification.sip.content.feedback;

/**
 * Buffers feedback inputs and processes the resulting string when
 * a termination character is received (# by default).
 * <p>
 * Will always consume the feedback.
 */
abstract public class SeriesHandler implements FeedbackHandler {

    StringBuffer buffer = new StringBuffer();
    char delimiter = '#';
    String transition = null;

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public boolean input(char digit) {
        transition = null;
        if (digit == delimiter) {
            transition = processSequence(buffer.toString());
            buffer.setLength(0);
        }
        else {
            buffer.append(digit);
        }

        return true;
    }

    public String output() {
        return transition;
    }

    protected abstract String processSequence(String input);
}
