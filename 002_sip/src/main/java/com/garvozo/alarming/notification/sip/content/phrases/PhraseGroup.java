package com.garvozo.alarming.notification.sip.content.phrases;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioInputStream;

/**
 * Implements playback of a group of phrases in series.
 * A PhraseGroup can recieve feedback and divert the series with {@link #next()} if desired.
 */
public class PhraseGroup extends AbstractPhrase {

    List<Phrase> phrases;
    int curPos;

    public PhraseGroup() {
        super();
        phrases = new ArrayList<>();
        curPos = -1;
    }

    public PhraseGroup(String id) {
        super(id);
        phrases = new ArrayList<>();
        curPos = -1;
    }

    public PhraseGroup(PhraseGroup copy) {
        super(copy);
        phrases = new ArrayList<>();
        for (Phrase p : copy.phrases) {
            phrases.add(p.clone());
        }
        curPos = -1;
    }

    public PhraseGroup(List<Phrase> group) {
        phrases = group;
        curPos = -1;
    }

    public static PhraseGroup of(Phrase... phraseArray) {
        List<Phrase> al = new ArrayList<>();
        if (phraseArray != null) {
            for (Phrase p : phraseArray) {
                if (p != null)
                    al.add(p);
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
        return valid() ? currentPhrase().getAudio() : null;
    }

    @Override
    protected void reset() {
        super.reset();
        synchronized (this) { curPos++; }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (valid()) {
            currentPhrase().cancel();
        }
    }

    @Override
    public boolean handleFeedback(char c) {
        synchronized (this) {
            if (valid() && currentPhrase().handleFeedback(c))
                return true;
        }
        return super.handleFeedback(c);
    }

    @Override
    protected void waitForFeedback() {
        if (!valid())
            super.waitForFeedback(); // Only wait for feedback if the series is exhausted
    }

    @Override
    public String next() {
        Phrase current = null;
        synchronized (this) {
            current = valid() ? currentPhrase() : null;
        }
        if (current != null) {
            String next = current.next();
            if ("_next_".equals(next)) {
                setDefaultNext("_repeat_");
            } else if ("_previous_".equals(next)) {
                curPos -= 2; // Reduced by 2 so we can increment next
                setDefaultNext("_repeat_");
            } else {
                setDefaultNext(next);
            }
        } else {
            setDefaultNext("_next_");
        }

        String ret = super.next();
        if ("_repeat_group_".equals(ret)) {
            curPos = -1;
            ret = "_repeat_";
        }
        return ret;
    }

}
