package com.garvozo.alarming.notification.sip.content;

import java.util.Random;

/**
 * Phrases are identified by a short string. This class holds some
 * public finals that keep track of the reserved words that the script director itself coordinates and common
 * globals.
 */
public class PhraseId {

    public final static String REPEAT = "_repeat_";
    public final static String REPEAT_GROUP = "_repeat_group_";
    public final static String FINISH = "_finish_";
    public final static String NEXT = "_next_";
    public final static String PREVIOUS = "_previous_";

    public static String randomId(String description) {
        return String.format("%s_%d",description,new Random().nextInt());
    }
}
