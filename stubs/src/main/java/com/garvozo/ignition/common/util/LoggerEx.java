// Stand-in for the gateway host (com.garvozo.ignition): a log4j logger with printf-style methods.
package com.garvozo.ignition.common.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerEx {
    private final Logger logger;

    private LoggerEx(Logger logger) {
        this.logger = logger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public LoggerEx build(String name) {
            return new LoggerEx(Logger.getLogger(name));
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void tracef(String format, Object... args) {
        logf(Level.TRACE, format, args);
    }

    public void debugf(String format, Object... args) {
        logf(Level.DEBUG, format, args);
    }

    public void infof(String format, Object... args) {
        logf(Level.INFO, format, args);
    }

    public void warnf(String format, Object... args) {
        logf(Level.WARN, format, args);
    }

    public void errorf(String format, Object... args) {
        logf(Level.ERROR, format, args);
    }

    /** Formats with {@link String#format}; a Throwable as last argument is logged with its stack trace. */
    private void logf(Level level, String format, Object... args) {
        if (logger.isEnabledFor(level)) {
            Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable th ? th : null;
            logger.log(level, String.format(format, args), t);
        }
    }
}
