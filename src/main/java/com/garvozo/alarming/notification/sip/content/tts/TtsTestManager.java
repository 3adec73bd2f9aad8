/*
 * Keeps one shared TtsTestManager that carries a single TTS engine reference, set and read through
 * setEngine and getEngine. setup always replaces the shared instance, while get creates one only
 * if none exists yet. shutdown stops the engine of the current instance, if there is one, and logs
 * any failure instead of throwing it.
 */
package com.garvozo.alarming.notification.sip.content.tts;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.services.tts.TTSEngine;

import org.apache.log4j.LogManager;

public class TtsTestManager {
    private LoggerEx log = LoggerEx.newBuilder()
        .build("alarm.Notification.Voice.TTS");
    
	private static TtsTestManager instance;
	private TTSEngine engine;
	
	public static void setup() {
		instance = new TtsTestManager();
	}
	
	public static void shutdown() {
		try {
			if(instance != null && instance.engine != null) {
				instance.engine.shutdown();
			}
		} catch(Exception e) {
			// shutdown is static and cannot reach the instance's log field, so it logs through a
			// log4j logger with the same name.
			LogManager.getLogger("alarm.Notification.Voice.TTS").error("Error shutting down TTS engine.",e);
		}
	}
	
	public static synchronized TtsTestManager get() {
		if( instance == null ) {
			instance = new TtsTestManager();
		}
		return instance;
	}
	
	public void setEngine(TTSEngine engine) {
	    this.engine = engine;
	}
	
	public TTSEngine getEngine() {
	    return engine;
	}
}
