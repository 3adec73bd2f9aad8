// Stand-in for the gateway host (com.garvozo.ignition): a text to show in the user's language: bundle key + arguments, or raw text.
package com.garvozo.ignition.common.i18n;

import com.garvozo.ignition.common.BundleUtil;

import java.io.Serializable;
import java.text.MessageFormat;

public final class LocalizedString implements Serializable {
    private final String key;
    private final Object[] args;
    private final boolean raw;

    public LocalizedString(String key, Object... args) {
        this(key, args, false);
    }

    private LocalizedString(String key, Object[] args, boolean raw) {
        this.key = key;
        this.args = args;
        this.raw = raw;
    }

    /** A text that is shown as it is. */
    public static LocalizedString createRaw(String text) {
        return new LocalizedString(text, new Object[0], true);
    }

    /** The bundle key (the text itself for a raw string). */
    public String getKey() {
        return key;
    }

    /** The text: the raw text, else the key's bundle text with the arguments filled in ({0}, {1} ...). */
    @Override
    public String toString() {
        if (raw) {
            return key;
        }
        String text = BundleUtil.get().getStringLenient(key);
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
