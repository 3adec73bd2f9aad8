// Stand-in for the gateway host (com.garvozo.ignition): a text-to-speech engine with its voices.
package com.garvozo.ignition.gateway.services.tts;

import java.util.List;

public interface TTSEngine {
    String getId();

    void initialize() throws Exception;

    void shutdown();

    List<TTSVoiceDescriptor> getSupportedVoices();

    /** A talker for one of the engine's voices. */
    TTSTalker getTalker(TTSVoiceDescriptor voice);
}
