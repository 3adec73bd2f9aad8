// Stand-in for the gateway host (com.garvozo.ignition): names a voice (name, locale, id), or only a locale.
package com.garvozo.ignition.gateway.services.tts;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.LocaleUtils;

public final class TTSVoiceDescriptor implements Serializable {
    private static final String SEP = "|";

    private final String name;
    private final Locale locale;
    private final String id;

    public TTSVoiceDescriptor(String name, Locale locale, String id) {
        this.name = name;
        this.locale = locale;
        this.id = id;
    }

    /** Any voice of the locale's language. */
    public TTSVoiceDescriptor(Locale locale) {
        this(null, locale, null);
    }

    /** The descriptor of {@link #toString()}. */
    public static TTSVoiceDescriptor parse(String text) {
        String[] p = text.split("\\|", -1);
        if (p.length != 3) {
            throw new IllegalArgumentException("Not a voice descriptor: " + text);
        }
        return new TTSVoiceDescriptor(p[0].isEmpty() ? null : p[0], p[1].isEmpty() ? null : LocaleUtils.toLocale(p[1]),
            p[2].isEmpty() ? null : p[2]);
    }

    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }

    /** "name|locale|id", empty for what is missing, e.g. "MaryTTS|en|mary". */
    @Override
    public String toString() {
        return (name == null ? "" : name) + SEP + (locale == null ? "" : locale) + SEP + (id == null ? "" : id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TTSVoiceDescriptor v && Objects.equals(name, v.name) && Objects.equals(locale, v.locale)
            && Objects.equals(id, v.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, locale, id);
    }
}
