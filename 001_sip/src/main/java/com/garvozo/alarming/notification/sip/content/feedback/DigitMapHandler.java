package com.garvozo.alarming.notification.sip.content.feedback;

import java.util.HashMap;
import java.util.Map;

public class DigitMapHandler implements FeedbackHandler {
    private Map<Character, String> map = new HashMap<>();
    String transition = null;
    String fallback;

    public DigitMapHandler add(Character c, String target) {
        map.put(c, target);
        return this;
    }

    public DigitMapHandler setFallback(String id) {
        fallback = id;
        return this;
    }

    @Override
    public boolean input(char digit) {
        if (!map.containsKey(digit) && fallback == null) return false;
        transition = map.get(digit);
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
