package com.garvozo.alarming.notification.sip.content;

import com.garvozo.alarming.notification.sip.content.phrases.Phrase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fully-loaded and rendered to audio script that needs to be executed: a map of phrases by id and the playlist
 * that orders them.
 */
public class Script {
  Map<String, Phrase> phrases;
  List<String> playlist;

  Phrase current = null;
  int pos = 0;

  @SuppressWarnings("WeakerAccess")
  public Script() {
    phrases = new HashMap<>();
    playlist = new ArrayList<>();
  }

  public Script(Script copy) {
    playlist = new ArrayList<>(copy.playlist);

    phrases = new HashMap<>();

    for (Map.Entry<String, Phrase> e : copy.phrases.entrySet()) {
      phrases.put(e.getKey(), e.getValue().clone());
    }
  }

  public void addPhrase(Phrase value) {
    if (value != null) {
      addPhrase(value, false);
    }
  }

  public void addPhrase(Phrase value, boolean addToPlaylist) {
    if (value != null) {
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
      ids = Collections.emptyList();
    }

    this.playlist = ids;
  }

  public Phrase getCurrentPhrase() {
    return current == null ? transitionTo(PhraseId.NEXT) : current;
  }

  public Phrase transitionTo(String id) throws IllegalArgumentException {
    if (id == null) {
      return null;
    }

    if (phrases.containsKey(id)) {
      current = phrases.get(id);

      if (current != null && playlist.contains(id)) {
        pos = playlist.indexOf(id) + 1;
      }

      return current;
    }

    return switch (id) {
        case PhraseId.NEXT -> transitionTo(pos < playlist.size() ? playlist.get(pos++) : null);
      case PhraseId.PREVIOUS -> transitionTo(pos > 0 ? playlist.get(pos - 1) : null);
      case PhraseId.REPEAT -> current;
      case PhraseId.FINISH -> null;
        default -> throw new IllegalArgumentException("Unknown phrase identifier '%s'".formatted(id));
      };
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Phrases [");

    for (Map.Entry<String, Phrase> e : phrases.entrySet()) {
      b.append(e.getKey()).append(",");
    }

    b.setLength(b.length() - 1);
    b.append("]\n");
    b.append("Playlist: ").append(playlist);

    return b.toString();
  }

  @Override
  public Script clone() {
    return new Script(this);
  }
}
