// Stand-in for the gateway host (com.garvozo.ignition): localized texts from the resource bundles of host and modules.
package com.garvozo.ignition.common;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();
    private static final ResourceBundle.Control NO_FALLBACK =
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /** A bundle; with a prefix, key "prefix.k" is looked up as "k". */
    private record Entry(String prefix, String baseName, ClassLoader loader) {
    }

    private final List<Entry> bundles = new CopyOnWriteArrayList<>();

    private BundleUtil() {
        bundles.add(new Entry(null, "com.garvozo.ignition.common.Host", BundleUtil.class.getClassLoader()));
    }

    public static BundleUtil get() {
        return INSTANCE;
    }

    /** The text for the key in the default locale, the key itself when there is none. */
    public static String i18n(String key) {
        return INSTANCE.getStringLenient(key);
    }

    /** Adds {@code <package of c>/<name>.properties}; its keys are looked up as {@code prefix.key}. */
    public void addBundle(String prefix, Class<?> c, String name) {
        add(new Entry(prefix, c.getPackageName() + "." + name, c.getClassLoader()));
    }

    /** Adds the bundle named after the class; its keys are looked up as they are. */
    public void addBundle(Class<?> c) {
        add(new Entry(null, c.getName(), c.getClassLoader()));
    }

    private void add(Entry e) {
        if (!bundles.contains(e)) {
            bundles.add(e);
        }
    }

    public void removeBundle(String prefix) {
        bundles.removeIf(e -> prefix.equals(e.prefix()));
    }

    /** The text for the key in the locale (falling back to the locale's language, then the base bundle); null if none. */
    public String getString(Locale locale, String key) {
        for (Entry e : bundles) {
            String k = e.prefix() == null ? key
                : key.startsWith(e.prefix() + ".") ? key.substring(e.prefix().length() + 1) : null;
            if (k == null) {
                continue;
            }
            try {
                ResourceBundle b = ResourceBundle.getBundle(e.baseName(), locale, e.loader(), NO_FALLBACK);
                if (b.containsKey(k)) {
                    return b.getString(k);
                }
            } catch (MissingResourceException ignored) {
                // no such bundle file: the key is not in it
            }
        }
        return null;
    }

    public String getString(String key) {
        return getString(Locale.getDefault(), key);
    }

    public String getStringLenient(String key) {
        String s = getString(key);
        return s == null ? key : s;
    }
}
