// Stand-in for the peers SIP library (net.sourceforge.peers fork): SIP helper functions.
package net.sourceforge.peers.sip;

import java.net.InetAddress;
import java.util.UUID;

import net.sourceforge.peers.sip.transport.SipMessage;

public final class Utils {

    private Utils() {
    }

    public static String generateCallID(InetAddress localAddress) {
        String id = UUID.randomUUID().toString().replace("-", "");
        return localAddress == null ? id : id + "@" + localAddress.getHostAddress();
    }

    public static String getMessageCallId(SipMessage msg) {
        return msg == null ? null : msg.getCallId();
    }
}
