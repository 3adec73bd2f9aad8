// Stand-in for the peers SIP library (net.sourceforge.peers fork): Logger writing through the log4j 1.2 API.
package net.sourceforge.peers;

public class Log4JLogger implements Logger {

    private final org.apache.log4j.Logger logger;

    public Log4JLogger(String loggerName) {
        logger = org.apache.log4j.Logger.getLogger(loggerName);
    }

    @Override
    public void debug(String message) {
        logger.debug(message);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(String message, Throwable cause) {
        logger.error(message, cause);
    }
}
