// Stand-in for the peers SIP library (net.sourceforge.peers fork): thrown for text that is no SIP URI.
package net.sourceforge.peers.sip.syntaxencoding;

public class SipUriSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public SipUriSyntaxException(String message) {
        super(message);
    }
}
