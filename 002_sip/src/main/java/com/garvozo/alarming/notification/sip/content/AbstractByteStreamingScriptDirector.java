package com.garvozo.alarming.notification.sip.content;

import com.garvozo.alarming.notification.sip.content.phrases.Phrase;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * This abstract class implements the byte-banging of playing back audio content, such that different implementations
 * need only worry about the actual aplification/playback of bytes, but not the conversion and formatting of the
 * content.
 */
public abstract class AbstractByteStreamingScriptDirector extends ScriptDirector {
    AudioFormat requiredFormat;
    int blockSize = 960;

    protected AbstractByteStreamingScriptDirector() {
        super();
    }

    protected AbstractByteStreamingScriptDirector(Script script, AudioFormat requiredFormat) {
        super(script);
        this.requiredFormat = requiredFormat;
    }

    protected AbstractByteStreamingScriptDirector(Script script) {
        super(script);
    }

    public AudioFormat getRequiredFormat() {
        return requiredFormat;
    }

    public void setRequiredFormat(AudioFormat format) {
        this.requiredFormat = format;
    }

    @Override
    protected void playPhrase(Phrase p) throws Exception {
        try (AudioInputStream strm = convertIfNecessary(p.getAudio())) {
            if (strm == null) {
                return;
            }

            AudioFormat fmt = strm.getFormat();

            byte[] buf = new byte[blockSize];

            int size = strm.read(buf);

            while (size > 0 && !p.isCanceled() && !isCanceled()) {
                playBytes(buf, size);

                if (!blockingPlayback()) {
                    // if it won't block we need to throttle the number of bytes we're sending
                    waitForAudio(fmt, size, 0);
                }

                size = strm.read(buf);
            }
        }
    }

    protected void waitForAudio(AudioFormat format, long totalBytes, long startTime) throws Exception {
        long playTimeMS = (long) (totalBytes / format.getChannels() / format.getFrameSize() * 1000L
                / format.getFrameRate());

        long timeToWait = (startTime == 0)
                ? playTimeMS
                : playTimeMS - (System.currentTimeMillis() - startTime);

        if (timeToWait > 0) {
            getLogger().tracef("Waiting for audio catchup for: %d", timeToWait);
            Thread.sleep(timeToWait);
        } else {
            getLogger().tracef("Audio catchup time was negative: %d", timeToWait);
        }
    }

    protected abstract void playBytes(byte[] data, int len) throws Exception;

    /**
     * Does the implementation block on playback? I.e., does it wait until the bytes have been played before it
     * returns?
     */
    protected boolean blockingPlayback() {
        return true;
    }

    protected AudioInputStream convertIfNecessary(AudioInputStream strm) {
        if (strm != null && requiredFormat != null && !strm.getFormat().matches(requiredFormat)) {
            strm = AudioSystem.getAudioInputStream(requiredFormat, strm);
        }

        return strm;
    }
}
