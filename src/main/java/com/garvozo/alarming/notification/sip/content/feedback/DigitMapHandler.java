/*
 * Picks a target phrase id for each DTMF key from a table built by chained calls, with an optional
 * fallback; output returns the target set by the last accepted key.
 */
package com.garvozo.alarming.notification.sip.content.feedback;

import java.util.HashMap;
import java.util.Map;

/**
 * Activates any defined transition with given DTMF digit
 */
public class DigitMapHandler implements FeedbackHandler {

    private final Map<Character, String> map;
    String transition;
    String fallback;

    public DigitMapHandler() {
        map = new HashMap<>();
        transition = null;
        fallback = null;
    }

    public DigitMapHandler add(Character key, String phraseId) {
        map.put(key, phraseId);
        return this;
    }

    public DigitMapHandler setFallback(String phraseId) {
        fallback = phraseId;
        return this;
    }

    @Override
    public boolean input(char key) {
        if (!map.containsKey(key) && fallback == null) {
            return false;
        }

        // A key mapped to null also takes the fallback. For example, with '1' mapped to "a" and
        // fallback "f", key '1' gives "a" and '9' gives "f".
        transition = map.get(key);
        if (transition == null) {
            transition = fallback;
        }

        return true;
    }

    @Override
    public String output() {
        return transition;
    }
}
