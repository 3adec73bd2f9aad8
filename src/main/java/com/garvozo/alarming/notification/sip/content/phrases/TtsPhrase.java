/*
 * Turns a phrase's text into audio through a TTS engine. The text comes from a constructor or
 * setStringValue, and the engine must be attached with setTts before audio is requested.
 */
package com.garvozo.alarming.notification.sip.content.phrases;

import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;

import javax.sound.sampled.AudioInputStream;

public class TtsPhrase extends AbstractPhrase {
	String stringValue;
	TTSTalker tts;
	
	public TtsPhrase() {
		super();
	}

	public TtsPhrase(TtsPhrase copy) {
		// Copies the engine reference itself, so the copy and the source share one TTSTalker.
		super(copy);
		this.stringValue = copy.stringValue;
		this.tts = copy.tts;
	}

	public TtsPhrase(String id) {
		super(id);
	}

	public TtsPhrase(String id, String value) {
		super(id);
		this.stringValue = value;
	}

    public TtsPhrase(String id, String value, FeedbackHandler handler) {
        super(id, handler);
        this.stringValue = value;
    }

    public String getStringValue() {
		return stringValue; 
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public void setTts(TTSTalker tts) {
		this.tts = tts;
	}
	
	@Override
	protected AudioInputStream createAudioStream() throws Exception {
		// Without an engine there is no audio to return, so this fails with an exception instead.
		if (tts == null) {
			throw new Exception("The TTS engine has not been set for the script phrase.");
		}
	
		// Reads the text through the getter at call time, so a setStringValue call after
		// construction changes what is spoken next.
		return tts.render(getStringValue());
	}
	
}
