package com.garvozo.alarming.notification.sip.content;

import com.garvozo.alarming.notification.sip.content.phrases.Phrase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A script is a series of transitions between {@link Phrase} instances. The transitions govern which phrase is played next
 * based on the identifier a phrase hands back after playing.
 * <p>
 * There are several reserved phrase ids: _next_ for the next phrase in the playlist,
 * _previous_ for the last phrase in the playlist, _repeat_ to repeat the current phrase,
 * and _finish_ for stopping this script. The default playlist is empty.
 * <p>
 * Phrases are navigated by identifying what phrase should play next, or by asking for the current phrase. If you intend that
 * there should only be one phrase, just add it to the script with addPhrase
 */

public class Script {

    Map<String, Phrase> phrases;
    List<String> playlist;

    Phrase current = null;
    /**
     * Index just past the playlist entry last stepped onto. 0 means nothing has been stepped onto
     * yet.
     */
    int pos = 0;

    public Script() {
        phrases = new HashMap<>();
        playlist = new ArrayList<>();
    }

    public Script(Script copy) {
        // Phrases are cloned, while current and pos start fresh, so a copy plays from the
        // beginning.
        this.playlist = new ArrayList<>(copy.playlist);
        this.phrases = new HashMap<>();

        for (Map.Entry<String, Phrase> e : copy.phrases.entrySet()) {
            this.phrases.put(e.getKey(), e.getValue().clone());
        }
    }

    /**
     * The phrase is registered but kept out of the playlist, so it can only be reached by its id.
     */
    public void addPhrase(Phrase value) {
        if (value != null) {
            addPhrase(value, false);
        }
    }

    public void addPhrase(Phrase value, boolean addToPlaylist) {
        if (value != null) {
            // A phrase with the same id replaces the earlier one.
            phrases.put(value.getId(), value);
            if (addToPlaylist) {
                playlist.add(value.getId());
            }
        }
    }

    protected Phrase getPhrase(String id) {
        return phrases.get(id);
    }

    public List<String> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(List<String> ids) {
        if (ids == null) {
            ids = new ArrayList<>();
        }

        // Keeps the given list itself and leaves pos untouched.
        this.playlist = ids;
    }

    /**
     * Retrieve the 'current' phrase. The current phrase is either the last phrase played or,
     * if no phrase has been played yet, the first phrase in the play list.
     *
     * @return the current phrase, or null if there is not one.
     */
    public Phrase getCurrentPhrase() {
        // The first call steps onto the first playlist entry and moves pos to 1. An empty playlist
        // gives null.
        return current == null ? transitionTo(PhraseId.NEXT) : current;
    }


    /**
     * Transition to another phrase. Depending on the value of the phrase identifier, the new phrase may not be explicitly
     * nameable. Use one of the _xxx_ values from {@link PhraseId} for traversing the playlist or _finish_ to indicate
     * that the script has completed.
     *
     * @param id the identifier for the next phrase. Might not be the actual phrase id of a phrase.
     * @return the new phrase, or null.
     * @throws IllegalArgumentException if the phrase identifier cannot be understood.
     */
    public Phrase transitionTo(String id) throws IllegalArgumentException {
        if (id == null) {
            return null;
        }

        // found it? the best kind. Immediate transition, even if not in playlist
        if (phrases.containsKey(id)) {
            current = phrases.get(id);
            // might not be in the playlist (an alternate branch). Just set it as current.
            // a step along the playlist has already placed pos after this entry, which may not be its first.
            if (current != null && playlist.contains(id) && (pos == 0 || !id.equals(playlist.get(pos - 1)))) {
                // Example: with playlist [a, b, a] and pos 3 after stepping onto the second a,
                // jumping to "a" keeps pos at 3 instead of 1.
                pos = playlist.indexOf(id) + 1;
            }
            return current;
        } else // reserved
            if (PhraseId.NEXT.equals(id)) {
                // Past the end this resolves to null. A playlist id with no registered phrase
                // falls through to the reserved checks.
                return transitionTo(pos < playlist.size() ? playlist.get(pos++) : null);
            } else if (PhraseId.PREVIOUS.equals(id)) {
                if (current != null && pos > 0 && current.getId().equals(playlist.get(pos - 1))) {
                    pos--; // the current phrase is the playlist entry before pos: step back over it
                }
                // Example: with [a, b, c] after reaching b (pos 2), pos drops to 1 and a is
                // returned.
                return transitionTo(pos > 0 ? playlist.get(pos - 1) : null);
            } else if (PhraseId.REPEAT.equals(id)) {
                // Null if nothing has played yet.
                return current;
            } else if (PhraseId.FINISH.equals(id)) {
                // Leaves current and pos unchanged.
                return null;
            } else // botch
            {
                throw new IllegalArgumentException("Unknown phrase identifier '" + id.toString() + "'");
            }
    }

    public String toString(){
        StringBuffer b = new StringBuffer();
        b.append("Phrases [");
        // Keys come out in HashMap order, which is unspecified.
        for (Map.Entry<String, Phrase> e : phrases.entrySet()) {
            b.append(e.getKey()).append(",");
        }
        if (!phrases.isEmpty()) {
            b.setLength(b.length()-1); // drop trailing comma
        }
        b.append("]\n");
        b.append("Playlist: ").append(playlist.toString());
        return b.toString();
    }

    public Script clone(){
        return new Script(this);
    }
}
