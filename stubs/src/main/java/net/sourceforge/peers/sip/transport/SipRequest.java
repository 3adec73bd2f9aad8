// Stand-in for the peers SIP library (net.sourceforge.peers fork): a SIP request.
package net.sourceforge.peers.sip.transport;

import javax.sip.message.Request;

public class SipRequest extends SipMessage {

    public SipRequest(Request request) {
        super(request);
    }
}
