// Stand-in for the gateway host (com.garvozo.ignition): speaks text with one voice.
package com.garvozo.ignition.gateway.services.tts;

import javax.sound.sampled.AudioInputStream;

public interface TTSTalker {
    /** Whether the voice can speak now. */
    boolean isAvailable();

    /** The text, spoken. */
    AudioInputStream render(String text) throws Exception;

    void setDesiredSpeed(TTSSpeed speed);
}
