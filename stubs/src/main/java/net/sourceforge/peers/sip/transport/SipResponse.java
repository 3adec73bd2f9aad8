// Stand-in for the peers SIP library (net.sourceforge.peers fork): a SIP response.
package net.sourceforge.peers.sip.transport;

import javax.sip.message.Response;

public class SipResponse extends SipMessage {

    private final Response response;

    public SipResponse(Response response) {
        super(response);
        this.response = response;
    }

    public int getStatusCode() {
        return response.getStatusCode();
    }

    public String getReasonPhrase() {
        return response.getReasonPhrase();
    }
}
