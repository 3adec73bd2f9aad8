/*
 * Adapts a local MaryTTS instance to the TTSEngine interface and exposes one English voice.
 * initialize must run before any talker renders, because it creates the Mary interface and picks
 * its voice. Every talker reads the engine's shared mary field when rendering, so after shutdown
 * clears it, a later render call fails with IllegalStateException.
 */
package com.garvozo.alarming.notification.sip.content.tts;

import com.garvozo.ignition.gateway.services.tts.TTSEngine;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import marytts.LocalMaryInterface;
import marytts.MaryInterface;
import marytts.exceptions.MaryConfigurationException;

import org.apache.commons.io.IOUtils;

public class MaryTTSEngine implements TTSEngine {

    protected static final String ENGINE_ID = "MaryTTS";
    /**
     * The only voice this engine offers; getTalker checks incoming descriptors against it with
     * equals.
     */
    protected static final TTSVoiceDescriptor VD_MARY = new TTSVoiceDescriptor("MaryTTS", Locale.ENGLISH, "mary");

    MaryInterface mary;

    @Override
    public String getId() {
        return ENGINE_ID;
    }

    @Override
    public void initialize() throws MaryConfigurationException {
        mary = new LocalMaryInterface();
        // Uses whichever voice the iterator returns first; if no voices are installed, next()
        // throws NoSuchElementException.
        mary.setVoice(mary.getAvailableVoices().iterator().next());
    }

    @Override
    public void shutdown() {
        mary = null;
    }

    @Override
    public List<TTSVoiceDescriptor> getSupportedVoices() {
        return List.of(VD_MARY);
    }

    @Override
    public TTSTalker getTalker(TTSVoiceDescriptor voice) {
        // A null voice is accepted and gets the same talker as VD_MARY.
        if (voice != null && !VD_MARY.equals(voice)) {
            throw new IllegalArgumentException(
                "Invalid voice. The voice descriptor '%s' does not exist in this engine.".formatted(voice));
        }
        // Each call returns a new inner talker that reads this engine's mary field at render time
        // rather than capturing it now.
        return new MaryTalker();
    }


    protected class MaryTalker implements TTSTalker {

        @Override
        public boolean isAvailable() {
            return true;
        }


        @Override
        public AudioInputStream render(String value) throws Exception {
            if (mary == null) {
                throw new IllegalStateException("MaryTTS has not been initialized.");
            }
            AudioInputStream strm = mary.generateAudio(value);
            AudioFormat fmt = strm.getFormat();
            // Reads the whole generated stream into memory, then wraps those bytes in a new stream
            // that keeps the original audio format.
            byte[] bytes = IOUtils.toByteArray(strm);
            return new AudioInputStream(new ByteArrayInputStream(bytes), fmt, bytes.length);
        }


        /**
         * Speed requests are ignored because the method has an empty body.
         */
        @Override
        @Deprecated
        public void setDesiredSpeed(TTSSpeed speed) {
        }
    }
}
