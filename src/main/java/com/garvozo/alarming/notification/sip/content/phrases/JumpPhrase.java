/*
 * Plays no audio and only routes. Each getAudio call counts one visit, and next returns the limit
 * target once visits reach a positive hit limit, otherwise the normal target. Cancel and feedback
 * are ignored, so the jump depends only on the visit count. Clones start their count at zero.
 */
package com.garvozo.alarming.notification.sip.content.phrases;

import com.garvozo.alarming.notification.sip.content.PhraseId;

import javax.sound.sampled.AudioInputStream;

/**
 * Jumps to a target phrase, or to a limit target once it has been hit a given number of times
 */
public class JumpPhrase implements Phrase {

    String id;
    String target;
    int hitCount;
    int hitLimit;
    String limitTarget;

    public JumpPhrase() {
        this.id = PhraseId.randomId("jump");
        this.hitCount = 0;
        this.hitLimit = 0;
        this.limitTarget = null;
    }

    public JumpPhrase(JumpPhrase copy) {
        this.id = copy.id;
        this.target = copy.target;
        this.hitLimit = copy.hitLimit;
        this.limitTarget = copy.limitTarget;
    }

    /**
     * Leaves hitLimit at 0, which turns off the limit check in next, and leaves limitTarget null.
     */
    public JumpPhrase(String id, String target) {
        this.id = id;
        this.target = target;
    }

    public JumpPhrase(String id, String target, int hitLimit, String limitTarget) {
        this(id, target);
        this.hitLimit = hitLimit;
        this.limitTarget = limitTarget;
    }

    public void setTarget(String id) {
        this.target = id;
    }

    public void setHitLimitTarget(int hitLimit, String target) {
        this.hitLimit = hitLimit;
        this.limitTarget = target;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void cancel() {
        // gavel-drop
    }

    @Override
    public AudioInputStream getAudio() throws Exception {
        hitCount++;
        return null;
    }

    @Override
    public boolean handleFeedback(char c) {
        return false;
    }

    @Override
    public String next() {
        // For example, with hitLimit 3, visits 1 and 2 go to target and visit 3 onward goes to
        // limitTarget, provided getAudio is called once per visit before next.
        return (hitLimit > 0 && hitCount >= hitLimit) ? limitTarget : target;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public JumpPhrase clone() {
        return new JumpPhrase(this);
    }

}
