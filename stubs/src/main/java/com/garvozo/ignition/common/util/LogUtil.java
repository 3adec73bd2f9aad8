// Stand-in for the gateway host (com.garvozo.ignition): logging that does not repeat itself.
package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public final class LogUtil {
    private static final long MINUTE_MS = 60_000;
    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private LogUtil() {
    }

    /** Logs the message at {@code level} at most once a minute per logger and message, else at {@code otherwise}. */
    public static void logOncePerMinute(LoggerEx log, Level level, Level otherwise, String message) {
        String key = log.getLogger().getName() + "|" + message;
        long now = System.currentTimeMillis();
        Long last = LAST_LOGGED.get(key);
        boolean due = last == null || now - last >= MINUTE_MS;
        if (due) {
            LAST_LOGGED.put(key, now);
        }
        log.getLogger().log(due ? level : otherwise, message);
    }
}
