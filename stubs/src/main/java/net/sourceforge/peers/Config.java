// Stand-in for the peers SIP library (net.sourceforge.peers fork): settings the user agent reads.
package net.sourceforge.peers;

import java.net.InetAddress;

import net.sourceforge.peers.sip.syntaxencoding.SipURI;

public interface Config {

    InetAddress getLocalInetAddress();

    /** Address announced in Contact and SDP (e.g. behind NAT); may be null. */
    InetAddress getPublicInetAddress();

    String getUserPart();

    String getDomain();

    String getPassword();

    /** Digest user name; null or blank means the user part. */
    String getAuthorizationUsername();

    /** May be null. */
    SipURI getOutboundProxy();

    int getSipPort();

    int getRtpPort();

    boolean isMediaDebug();
}
