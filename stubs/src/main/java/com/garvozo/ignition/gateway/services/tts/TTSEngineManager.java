// Stand-in for the gateway host (com.garvozo.ignition): the TTS engines modules register, and talkers for their voices.
package com.garvozo.ignition.gateway.services.tts;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class TTSEngineManager {
    private final CopyOnWriteArrayList<TTSEngine> engines = new CopyOnWriteArrayList<>();

    public void registerEngine(TTSEngine engine) {
        engines.addIfAbsent(engine);
    }

    public void unregisterEngine(TTSEngine engine) {
        engines.remove(engine);
    }

    /** The voices of all engines. */
    public List<TTSVoiceDescriptor> getVoices() {
        return engines.stream().flatMap(e -> e.getSupportedVoices().stream()).toList();
    }

    /**
     * A talker for the voice; for a descriptor that names only a locale, for the first voice whose locale has the
     * same language. Null if no engine has such a voice.
     */
    public TTSTalker getTalkerFor(TTSVoiceDescriptor wanted) {
        for (TTSEngine engine : engines) {
            for (TTSVoiceDescriptor voice : engine.getSupportedVoices()) {
                boolean match = wanted.getName() == null
                    ? sameLanguage(voice.getLocale(), wanted.getLocale())
                    : voice.equals(wanted);
                if (match) {
                    return engine.getTalker(voice);
                }
            }
        }
        return null;
    }

    private static boolean sameLanguage(Locale a, Locale b) {
        return a != null && b != null && a.getLanguage().equals(b.getLanguage());
    }
}
