// Stand-in for the peers SIP library (net.sourceforge.peers fork): logging interface of the user agent.
package net.sourceforge.peers;

public interface Logger {

    void debug(String message);

    void info(String message);

    void error(String message);

    void error(String message, Throwable cause);
}
