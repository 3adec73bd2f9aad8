// Stand-in for the peers SIP library (net.sourceforge.peers fork): a SIP message (wraps a JAIN-SIP message).
package net.sourceforge.peers.sip.transport;

import javax.sip.header.CallIdHeader;
import javax.sip.message.Message;

public abstract class SipMessage {

    private final Message message;

    protected SipMessage(Message message) {
        this.message = message;
    }

    public String getCallId() {
        CallIdHeader header = (CallIdHeader) message.getHeader(CallIdHeader.NAME);
        return header == null ? null : header.getCallId();
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
