// Stand-in for the peers SIP library (net.sourceforge.peers fork): a SIP user agent on one UDP port, with its own JAIN-SIP stack.
package net.sourceforge.peers.sip.core.useragent;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.SipProvider;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackImpl;
import net.sourceforge.peers.Config;
import net.sourceforge.peers.Logger;
import net.sourceforge.peers.media.SoundManager;
import net.sourceforge.peers.sip.syntaxencoding.SipURI;

public class UserAgent {

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final SipListener sipListener;
    private final Logger logger;
    private final Config config;
    private final SoundManager soundManager;
    private final SipStackImpl stack;
    private final ListeningPoint listeningPoint;
    private final SipProvider provider;
    private final UAC uac;

    /** Binds the SIP port (a BindException when it is taken); peersHome is not used. */
    public UserAgent(SipListener listener, String peersHome, Logger logger, Config config,
            SoundManager soundManager) throws SocketException {
        this.sipListener = listener;
        this.logger = logger;
        this.config = config;
        this.soundManager = soundManager;

        String address = config.getLocalInetAddress().getHostAddress();
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME",
                "peers-" + INSTANCES.incrementAndGet() + "-" + address + ":" + config.getSipPort());
        SipURI proxy = config.getOutboundProxy();
        if (proxy != null) {
            properties.setProperty("javax.sip.OUTBOUND_PROXY",
                    proxy.getHost() + ":" + (proxy.getPort() > 0 ? proxy.getPort() : 5060) + "/udp");
        }
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "LOG4J");
        properties.setProperty("gov.nist.javax.sip.LOG4J_LOGGER_NAME", "gov.nist.javax.sip");
        new DatagramSocket(new InetSocketAddress(config.getLocalInetAddress(), config.getSipPort())).close();
        try {
            // created directly: SipFactory would keep every stack ever made in its name cache
            stack = new SipStackImpl(properties);
        } catch (Exception e) {
            throw socketException("Cannot create the SIP stack", e);
        }
        SipProvider sipProvider = null;
        try {
            listeningPoint = stack.createListeningPoint(address, config.getSipPort(), ListeningPoint.UDP);
            provider = sipProvider = stack.createSipProvider(listeningPoint);
            uac = new UAC(this, stack, provider);
        } catch (Exception e) {
            stop(stack, sipProvider);
            throw socketException("Cannot listen for SIP on " + address + ":" + config.getSipPort(), e);
        }
        logger.info("SIP user agent listening on " + address + ":" + config.getSipPort() + "/udp");
    }

    private static SocketException socketException(String message, Exception cause) {
        SocketException e = new SocketException(message + ": " + cause.getMessage());
        e.initCause(cause);
        return e;
    }

    public UAC getUac() {
        return uac;
    }

    public Config getConfig() {
        return config;
    }

    public SipListener getSipListener() {
        return sipListener;
    }

    /** Ends any call, stops the stack and frees the SIP and RTP ports. */
    public void close() {
        uac.close();
        stop(stack, provider);
        logger.info("SIP user agent on port " + listeningPoint.getPort() + " closed");
    }

    /** Stops the stack, and its event scanner thread, which looks for the stop only between events. */
    private static void stop(SipStackImpl stack, SipProvider provider) {
        EventScanner scanner = stack.getEventScanner();
        try {
            stack.stop(); // closes the listening point's socket, waits a second for the stack's threads
        } catch (RuntimeException e) {
            stack.stop(); // JAIN-SIP fails to stop a UDP listener whose thread has not run yet: stop the rest
        }
        if (scanner != null) { // a no-op event, as no listener is attached anymore
            scanner.addEvent(new EventWrapper(provider != null ? new DialogTerminatedEvent(provider, null)
                    : new IOExceptionEvent(stack, "", 0, ""), null));
        }
    }

    Logger getLogger() {
        return logger;
    }

    SoundManager getSoundManager() {
        return soundManager;
    }
}
