// Stand-in for the peers SIP library (net.sourceforge.peers fork): events the user agent reports.
package net.sourceforge.peers.sip.core.useragent;

import net.sourceforge.peers.sip.transport.SipRequest;
import net.sourceforge.peers.sip.transport.SipResponse;

public interface SipListener {

    void registering(SipRequest sipRequest);

    /** The response may be null. */
    void registerSuccessful(SipResponse sipResponse);

    /** The response is null when the registrar did not answer. */
    void registerFailed(SipResponse sipResponse);

    void incomingCall(SipRequest sipRequest, SipResponse provResponse);

    void remoteHangup(SipRequest sipRequest);

    void ringing(SipResponse sipResponse);

    void calleePickup(SipResponse sipResponse);

    void error(SipResponse sipResponse);

    /** Key pressed at the far end: 0-9 digits, 10 = '*', 11 = '#'. */
    void onDtmf(int digit);
}
