package com.garvozo.alarming.notification.sip.content.phrases;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioInputStream;

/**
 * A group of phrases that are played one after another as a single phrase.
 */
public class PhraseGroup extends AbstractPhrase {
    List<Phrase> phrases = new ArrayList<>();
    /**
     * Index of the child now playing. It is -1 until the first reset moves it to 0. A value at or
     * past the end means every child has played.
     */
    int curPos = -1;

    public PhraseGroup() {
    }

    public PhraseGroup(String id) {
        super(id);
    }

    /**
     * Children are cloned and curPos is not copied, so the copy starts before its first phrase.
     */
    public PhraseGroup(PhraseGroup copy) {
        super(copy);
        for (Phrase p : copy.phrases) {
            this.phrases.add(p.clone());
        }
    }

    /**
     * The list is kept as given, so phrases added later through addPhrase also land in the
     * caller's list.
     */
    public PhraseGroup(List<Phrase> phrases) {
        this.phrases = phrases;
    }

    /**
     * A more friendly construction method as opposed to passing a list of phrases into the constructor for PhraseGroup.
     *
     * @param phrases the phrases to group; null entries are skipped
     * @return PhraseGroup with provided phrases in the order they appear.
     */
    public static PhraseGroup of(Phrase... phrases) {
        List<Phrase> al = new ArrayList<>();
        if (phrases != null) {
            for (Phrase p : phrases) {
                if (p != null) {
                    al.add(p);
                }
            }
        }
        return new PhraseGroup(al);
    }

    public void addPhrase(Phrase... p) {
        if (p != null) {
            phrases.addAll(Arrays.asList(p));
        }
    }

    protected boolean valid() {
        synchronized (this) {
            return curPos >= 0 && curPos < phrases.size();
        }
    }

    protected Phrase currentPhrase() {
        synchronized (this) {
            return phrases.get(curPos);
        }
    }

    @Override
    public boolean isCanceled() {
        return super.isCanceled() || (valid() && currentPhrase().isCanceled());
    }

    @Override
    protected AudioInputStream createAudioStream() throws Exception {
        // just return the audio stream for the current phrase or null
        return valid() ? currentPhrase().getAudio() : null;
    }

    @Override
    protected void reset() {
        super.reset();
        synchronized (this) {
            // set up for using the next phrase when resubmitting the phrase.
            curPos++;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (valid()) {
            currentPhrase().cancel();
        }
    }

    @Override
    public boolean handleFeedback(char digit) {
        // The current child sees the digit first; the group's own handler only gets digits the
        // child does not take.
        synchronized (this) {
            if (valid() && currentPhrase().handleFeedback(digit)) {
                return true;
            }
        }
        return super.handleFeedback(digit);
    }

    @Override
    protected void waitForFeedback() {
        // don't wait for feedback if this phrase group has only played some of the phrases,
        // ie. there are more responses to come, etc.
        if (!valid()) {
            super.waitForFeedback();
        }
    }

    @Override
    public String next() {
        // if we're valid, get the next transition from the current phrase and the default next.
        Phrase current = null;
        synchronized (this) {
            current = valid() ? currentPhrase() : null;
        }
        if (current != null) {
            String next = current.next();
            // When a child finishes, "_repeat_" replays this group, and the reset before the
            // replay moves curPos on to the next child.
            if ("_next_".equals(next)) {
                setDefaultNext("_repeat_");
            }
            else if ("_previous_".equals(next)) {
                // From curPos 2 this gives 0 and the reset makes it 1. From 0 it gives -1 and the
                // reset replays phrase 0.
                curPos = Math.max(curPos - 2, -1); // step back so the next reset lands on the previous phrase, or the first
                setDefaultNext("_repeat_");
            }
            else {
                setDefaultNext(next);
            }
        }
        else {
            // we've played the last phrase in this group.
            setDefaultNext("_next_");
        }
        String ret = super.next();
        // "_repeat_group_" starts over from the first child: curPos goes back to -1 so the next
        // reset lands on 0, and the caller sees a plain "_repeat_".
        if ("_repeat_group_".equals(ret)) {
            curPos = -1;
            ret = "_repeat_";
        }
        return ret;
    }


}
