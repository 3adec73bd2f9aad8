// Stand-in for the peers SIP library (net.sourceforge.peers fork): a parsed sip:[user@]host[:port][;params] URI.
package net.sourceforge.peers.sip.syntaxencoding;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipURI {

    /** sip:[user@]host[:port][;name[=value]]..., host being a name, an IPv4 or a [IPv6] address. */
    private static final Pattern SYNTAX = Pattern.compile("(?i)sip:(?:[^@;\\s]+@)?"
            + "(\\[[0-9a-f:.]+]|[a-z0-9]([a-z0-9.-]*[a-z0-9])?)"
            + "(?::(\\d{1,5}))?(;[^;\\s=]+(=[^;\\s]*)?)*");

    private final String text;
    private final String host;
    private final int port;

    public SipURI(String sipUri) throws SipUriSyntaxException {
        String trimmed = sipUri == null ? "" : sipUri.trim();
        Matcher m = SYNTAX.matcher(trimmed);
        if (!m.matches()) {
            throw new SipUriSyntaxException("Invalid SIP URI: '" + sipUri + "'");
        }
        port = m.group(3) == null ? -1 : Integer.parseInt(m.group(3));
        if (port == 0 || port > 65535) {
            throw new SipUriSyntaxException("Invalid port in SIP URI: '" + sipUri + "'");
        }
        text = trimmed;
        host = m.group(1);
    }

    /** Parses the text, or returns null when it is blank or no valid SIP URI. */
    public static SipURI parseSafe(String sipUri) {
        if (sipUri == null || sipUri.isBlank()) {
            return null;
        }
        try {
            return new SipURI(sipUri);
        } catch (SipUriSyntaxException e) {
            return null;
        }
    }

    public String getHost() {
        return host;
    }

    /** The port, or -1 when the URI names none. */
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return text;
    }
}
