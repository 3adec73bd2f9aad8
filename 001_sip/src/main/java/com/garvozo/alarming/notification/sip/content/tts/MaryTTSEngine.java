package com.garvozo.alarming.notification.sip.content.tts;

import com.garvozo.ignition.gateway.services.tts.TTSEngine;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import marytts.LocalMaryInterface;
import marytts.MaryInterface;

import org.apache.commons.io.IOUtils;

public class MaryTTSEngine implements TTSEngine {
    protected final static String ENGINE_ID = "MaryTTS";
    protected final static TTSVoiceDescriptor VD_MARY = new TTSVoiceDescriptor(ENGINE_ID, Locale.ENGLISH, "mary");
    MaryInterface mary;

    @Override
    public String getId() {
        return ENGINE_ID;
    }

    @Override
    public void initialize() throws Exception {
        mary = new LocalMaryInterface();
        mary.setVoice(mary.getAvailableVoices().iterator().next());
    }

    @Override
    public void shutdown() {
        mary = null;
    }

    @Override
    public List<TTSVoiceDescriptor> getSupportedVoices() {
        return Arrays.asList(VD_MARY);
    }

    @Override
    public TTSTalker getTalker(TTSVoiceDescriptor voice) {
        if (voice != null && !VD_MARY.equals(voice)) {
            throw new IllegalArgumentException(String.format(
                    "Invalid voice. The voice descriptor '%s' does not exist in this engine.", voice
            ));
        }
        return new MaryTalker();
    }

    protected class MaryTalker implements TTSTalker {
        @Override
        public boolean isAvailable() { return true; }

        @Override
        public AudioInputStream render(String value) throws Exception {
            if (mary == null) throw new IllegalStateException("MaryTTS has not been initialized.");
            AudioInputStream strm = mary.generateAudio(value);
            // Buffer the generated audio into memory and hand out a stream over that copy.
            AudioFormat fmt = strm.getFormat();
            byte[] b = IOUtils.toByteArray(strm);
            return new AudioInputStream(new ByteArrayInputStream(b), fmt, b == null ? 0L : b.length);
        }

        @Override
        @Deprecated
        public void setDesiredSpeed(TTSSpeed speed) {
            // Speed changes are not supported.
        }
    }
}
