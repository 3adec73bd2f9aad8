package com.garvozo.alarming.notification.sip.content;

import com.garvozo.alarming.notification.sip.content.phrases.Phrase;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.io.IOUtils;

/**
 * This class adds audio reading behaviors that are common needs to a ScriptDirector. It will read from the audiostream
 * associated with a {@link Phrase} and perform any required conversion of that content using {@link javax.sound.sampled.AudioSystem}.
 */
public abstract class AbstractByteStreamingScriptDirector extends ScriptDirector {

    /**
     * We are not responsible for creating the first audio format, but we are responsible for any conversions we must do to
     * generate this audio format.
     */
    AudioFormat requiredFormat;
    /**
     * Number of bytes read and handed to playBytes per step. It is also the unit that non-blocking
     * playback is paced by.
     */
    int blockSize = 960;

    public AbstractByteStreamingScriptDirector() {
        super();
    }

    public AbstractByteStreamingScriptDirector(Script script, AudioFormat requiredFormat) {
        super(script);
        this.requiredFormat = requiredFormat;
    }

    public AbstractByteStreamingScriptDirector(Script script) {
        super(script);
    }

    public AudioFormat getRequiredFormat() {
        return requiredFormat;
    }

    public void setRequiredFormat(AudioFormat requiredFormat) {
        this.requiredFormat = requiredFormat;
    }



    @Override
    protected void playPhrase(Phrase p) throws Exception {

        // Converted before reading so that playBytes gets requiredFormat. Null audio plays
        // nothing.
        AudioInputStream strm = convertIfNecessary(p.getAudio());

        long totalBytes = 0;
        if (strm != null) {
            try {
                AudioFormat fmt = strm.getFormat();

                byte[] buf = new byte[blockSize];
                int size = strm.read(buf);
                // Ends at end of stream or when the phrase or the director is canceled. Cancel is
                // checked between blocks, so at most one more block plays.
                while (size > 0 && !p.isCanceled() && !isCanceled()) {
                    playBytes(buf, size);
                    totalBytes += size;
                    // Non-blocking output is paced by sleeping for each block's playing time, so
                    // audio is not sent faster than real time.
                    if ( ! blockingPlayback() ) {
                        waitForAudio(fmt, size, 0);
                    }
                    size = strm.read(buf);
                }
            } finally {
                // Closed on every exit, including cancel and exceptions.
                IOUtils.closeQuietly(strm);
            }
        }
    }

    protected void waitForAudio(AudioFormat format, long totalBytes, long startTime) throws Exception {
        // wait for playback to finish.
        long playTimeMS = (long) ((totalBytes / format.getFrameSize() * 1000) / format.getFrameRate());
        // A startTime of 0 waits the full duration. Otherwise the time already elapsed since
        // startTime is subtracted.
        long timeToWait = startTime == 0 ? playTimeMS : playTimeMS - (System.currentTimeMillis() - startTime);
        if (timeToWait > 0) {
            getLogger().tracef("Waiting for audio catchup for: %d",timeToWait);
            Thread.sleep(timeToWait);
        } else {
            getLogger().tracef("Audio catchup time was negative: %d",timeToWait);
        }
    }

    protected abstract void playBytes(byte[] buffer, int length) throws Exception;

    /**
     * Returning true means playBytes itself lasts as long as the audio. Overriding it to false
     * turns on the sleep in playPhrase.
     */
    protected boolean blockingPlayback() {
        return true;
    }

    /**
     * Convert an input audioinputstream into the required format for this {@link ScriptDirector} instance, using
     * {@link AudioSystem} when the formats don't match.
     *
     * @param strm The input stream
     * @return an {@link AudioInputStream} with the correct format or null if the input was null.
     */
    protected AudioInputStream convertIfNecessary(AudioInputStream strm) {
        // AudioSystem throws IllegalArgumentException when it cannot convert to requiredFormat.
        if (strm != null && requiredFormat != null && ! strm.getFormat().matches(requiredFormat)) {
            strm = AudioSystem.getAudioInputStream(requiredFormat, strm);
        }
        return strm;
    }
}
