/*
 * A TTS engine that replaces the module's MaryTTS engine in tests. Each of its talkers records
 * "locale: text" in spoken, stores the requested speed, and returns 0.2 s of silent audio. install
 * swaps the engines in the host's TTS service. said and say read back the recorded texts, and say
 * drives a script through its phrases to produce them.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.phrases.Phrase;
import com.garvozo.alarming.notification.sip.content.phrases.PhraseGroup;
import com.garvozo.alarming.notification.sip.content.phrases.TtsPhrase;
import com.garvozo.alarming.notification.sip.content.tts.TtsTestManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSEngine;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * A TTS engine put in the place of the module's MaryTTS engine (which speaks English only): voices for the given
 * languages whose talkers note what they say ("es: Hola ...") and at what speed, and speak 0.2 s of silence.
 */
final class RecordingVoices implements TTSEngine {
    /**
     * Static, so the next install can unregister the engine registered before it.
     */
    private static RecordingVoices installed;
    private final List<TTSVoiceDescriptor> voices;
    final List<String> spoken = new CopyOnWriteArrayList<>();
    /**
     * The last speed set for each locale, while speed holds the last speed set by any talker.
     */
    final Map<Locale, TTSSpeed> speeds = Collections.synchronizedMap(new HashMap<>());
    volatile TTSSpeed speed;
    /**
     * Returned by every talker's isAvailable, so a test can make all voices unavailable at once.
     */
    volatile boolean available = true;

    private RecordingVoices(Locale... languages) {
        // Each voice is named "Test" with the locale string as its id, for example "de".
        voices = Arrays.stream(languages).map(l -> new TTSVoiceDescriptor("Test", l, l.toString())).toList();
    }

    /** These voices instead of those the host's TTS service had (MaryTTS's, the last installed). */
    static synchronized RecordingVoices install(GatewayContext context, Locale... languages) {
        TTSEngineManager tts = context.getModuleServicesManager().getService(TTSEngineManager.class);
        // The MaryTTS engine is unregistered on every install, along with any earlier
        // RecordingVoices.
        tts.unregisterEngine(TtsTestManager.get().getEngine());
        if (installed != null) {
            tts.unregisterEngine(installed);
        }
        installed = new RecordingVoices(languages);
        tts.registerEngine(installed);
        return installed;
    }

    /** What was said in the language, each text once. */
    List<String> said(Locale language) {
        // For example, Locale.GERMAN gives the prefix "de: ".
        String prefix = language + ": ";
        return spoken.stream().filter(s -> s.startsWith(prefix)).map(s -> s.substring(prefix.length())).distinct()
            .toList();
    }

    /** What a call with the script says (without the language): each playlist phrase played once, then those named. */
    List<String> say(Script script, String... offPlaylist) throws Exception {
        // Clears everything recorded earlier, so the result holds only this script's texts.
        spoken.clear();
        List<String> ids = new ArrayList<>(script.getPlaylist());
        ids.addAll(List.of(offPlaylist));
        for (String id : ids) {
            Phrase p = script.transitionTo(id);
            // The audio of a PhraseGroup is fetched four times and a TtsPhrase once; other phrases
            // are skipped.
            for (int i = 0; i < (p instanceof PhraseGroup ? 4 : p instanceof TtsPhrase ? 1 : 0); i++) {
                p.getAudio();
            }
        }
        // Cuts up to the first ": ", so "de: Hallo Alice" becomes "Hallo Alice"; order and repeats
        // are kept.
        return spoken.stream().map(s -> s.substring(s.indexOf(": ") + 2)).toList();
    }

    @Override
    public String getId() {
        return "Test";
    }

    @Override
    public void initialize() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<TTSVoiceDescriptor> getSupportedVoices() {
        return voices;
    }

    @Override
    public TTSTalker getTalker(TTSVoiceDescriptor voice) {
        Locale locale = voice.getLocale();
        return new TTSTalker() {
            @Override
            public boolean isAvailable() {
                return available;
            }

            @Override
            public AudioInputStream render(String text) {
                spoken.add(locale + ": " + text);
                // 3200 zero bytes are 1600 frames of 16-bit mono at 8000 Hz, which is 0.2 s of
                // silence.
                return new AudioInputStream(new ByteArrayInputStream(new byte[3200]),
                    new AudioFormat(8000, 16, 1, true, false), 1600);
            }

            @Override
            public void setDesiredSpeed(TTSSpeed desired) {
                speed = desired;
                speeds.put(locale, desired);
            }
        };
    }
}
