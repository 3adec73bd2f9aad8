// Stand-in for the gateway host (com.garvozo.ignition): how fast text is spoken.
package com.garvozo.ignition.gateway.services.tts;

public enum TTSSpeed {
    Slow,
    Normal,
    Fast
}
