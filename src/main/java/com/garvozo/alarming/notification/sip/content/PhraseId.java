package com.garvozo.alarming.notification.sip.content;

import java.util.Random;

/**
 * The identifiers that are reserved for navigating during actualy playback.
 * You can add as many of your own identifiers as you wish to avoid collisions on this one.
 */
public class PhraseId {
    public static final String REPEAT = "_repeat_";
    public static final String REPEAT_GROUP = "_repeat_group_";
    public static final String FINISH = "_finish_";
    public static final String NEXT = "_next_";
    public static final String PREVIOUS = "_previous_";

    /**
     * Appends a random int, which may be negative, e.g. "intro_-42"; repeated ids are unlikely but
     * possible.
     */
    public static String randomId(String description) {
        return String.format("%s_%d", description, new Random().nextInt());
    }

    private PhraseId() {
        throw new IllegalStateException("Utility class");
    }
}
