/*
 * Plays a script's audio through the local sound card: setup gets and starts a Java Sound output
 * line, playBytes writes each chunk to it, and teardown drains and closes it. All three share the
 * line field, so setup must run before playBytes.
 */
package com.garvozo.alarming.notification.sip.content;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * A script director for phones with direct-to-soundcard access. Extend this if you wish to build a phone tool that
 * accesses the local soundcard.
 */
public class JavaSoundScriptDirector extends AbstractByteStreamingScriptDirector {

    SourceDataLine line = null;

    public JavaSoundScriptDirector(Script script) {
        // Output is 8000 Hz, 16-bit, mono, signed, little-endian PCM, so each sample takes two
        // bytes.
        super(script, new AudioFormat(8000f, 16, 1, true, false));
    }

    @Override
    protected void setup() throws Exception {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, getRequiredFormat());

        // A line kept from an earlier setup is reopened rather than requesting a new one from the
        // audio system.
        if (line == null) {
            info = new DataLine.Info(SourceDataLine.class, getRequiredFormat());

            line = (SourceDataLine) AudioSystem.getLine(info);
        }

        line.open(getRequiredFormat());
        line.start();

        getLogger().debugf("Audio source line created successfully: %s", info.toString());
    }

    @Override
    protected void teardown() {
        try {
            if (line != null) {
                line.drain();
                line.close();
            }
        } catch (Exception e) {
            getLogger().error("Error stopping java sound script director.", e);
        }

        getLogger().debug("Audio source line closed successfully.");
    }

    @Override
    protected void playBytes(byte[] data, int len) throws Exception {
        if (line == null) {
            throw new IllegalStateException("The audio system has not been properly initialized.");
        }

        line.write(data, 0, len);
    }
}
