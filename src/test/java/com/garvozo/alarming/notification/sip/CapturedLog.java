/*
 * Collects the formatted messages logged to "alarm.Notification" and its child loggers, so that a
 * test can read them or poll for one. The constructor starts the appender and attaches it; close
 * detaches it and stops it, so it belongs in try-with-resources. Anything logged before
 * construction is not seen.
 */
package com.garvozo.alarming.notification.sip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import static org.junit.jupiter.api.Assertions.fail;

/** The module's log lines (logger "alarm.Notification" and below) from now on; attach after the gateway started. */
final class CapturedLog extends AbstractAppender implements AutoCloseable {
    /**
     * Copy-on-write because logging threads append while await reads from the test thread.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    CapturedLog() {
        super("captured", null, null, true, Property.EMPTY_ARRAY);
        start();
        LoggerContext context = LoggerContext.getContext(false);
        // With DEBUG and no filter, events at DEBUG and above are kept; updateLoggers makes the
        // new appender take effect.
        context.getConfiguration().getLoggerConfig("alarm.Notification").addAppender(this, Level.DEBUG, null);
        context.updateLoggers();
    }

    @Override
    public void append(LogEvent event) {
        // Only the message text is kept, with no level, logger name or time.
        lines.add(event.getMessage().getFormattedMessage());
    }

    String text() {
        return String.join("\n", lines);
    }

    void clear() {
        lines.clear();
    }

    /** Waits until a line contains the text. */
    void await(String text, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        // The search runs over all lines joined by newlines, so the text may span two lines; the
        // list is polled every 100 ms.
        while (!text().contains(text)) {
            if (System.currentTimeMillis() > end) {
                fail("Not logged: '" + text + "':\n" + text());
            }
            Thread.sleep(100);
        }
    }

    @Override
    public void close() {
        LoggerContext context = LoggerContext.getContext(false);
        // Removal goes by the name "captured" given in the constructor.
        context.getConfiguration().getLoggerConfig("alarm.Notification").removeAppender(getName());
        context.updateLoggers();
        stop();
    }
}
