/*
 * Phrase whose audio is a sound file opened through AudioSystem each time getAudio runs; feedback,
 * waiting and transitions all come from AbstractPhrase, and the copy constructor shares the same
 * File reference.
 */
package com.garvozo.alarming.notification.sip.content.phrases;

import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class WavPhrase extends AbstractPhrase {

    File file;

    public WavPhrase(String id) {
        super(id);
    }

    public WavPhrase(String id, File file) {
        super(id);
        this.file = file;
    }

    public WavPhrase(String id, File file, FeedbackHandler feedback) {
        super(id,feedback);
        this.file = file;
    }

    public WavPhrase(WavPhrase copy) {
        super(copy);
        this.file = copy.file;
    }

    public void setFile(File f) {
        file = f;
    }

    public File getFile() {
        return file;
    }

    @Override
    protected AudioInputStream createAudioStream() throws Exception {
        // An unsupported or unreadable file throws here, and the exception propagates out of
        // getAudio.
        return AudioSystem.getAudioInputStream(file);
    }
}
