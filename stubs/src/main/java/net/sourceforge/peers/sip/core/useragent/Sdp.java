// Stand-in for the peers SIP library (net.sourceforge.peers fork): the SDP offer (PCMU + telephone-event), the answer's media parts.
package net.sourceforge.peers.sip.core.useragent;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

final class Sdp {

    static final int DEFAULT_EVENT_PAYLOAD_TYPE = 101;

    /** Where to send audio, and the payload type of key events. */
    record Answer(InetSocketAddress audio, int eventPayloadType) {
    }

    private Sdp() {
    }

    static String offer(InetAddress address, int rtpPort, long sessionId, long version) {
        String addr = (address instanceof Inet6Address ? "IP6 " : "IP4 ") + address.getHostAddress();
        return "v=0\r\n"
                + "o=- " + sessionId + " " + version + " IN " + addr + "\r\n"
                + "s=-\r\n"
                + "c=IN " + addr + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + rtpPort + " RTP/AVP 0 " + DEFAULT_EVENT_PAYLOAD_TYPE + "\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:" + DEFAULT_EVENT_PAYLOAD_TYPE + " telephone-event/8000\r\n"
                + "a=fmtp:" + DEFAULT_EVENT_PAYLOAD_TYPE + " 0-16\r\n"
                + "a=ptime:20\r\n"
                + "a=sendrecv\r\n";
    }

    /** Reads the first audio stream of an SDP body; null when there is none. */
    static Answer parse(String sdp) {
        if (sdp == null) {
            return null;
        }
        String sessionHost = null;
        String mediaHost = null;
        int port = -1;
        int eventPayloadType = DEFAULT_EVENT_PAYLOAD_TYPE;
        boolean inMedia = false;
        boolean inAudio = false;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                if (port >= 0) {
                    break; // only the first audio stream
                }
                String[] f = line.substring(2).split("\\s+");
                inMedia = true;
                inAudio = f.length > 1 && f[0].equals("audio");
                if (inAudio) {
                    port = Integer.parseInt(f[1]);
                }
            } else if (line.startsWith("c=")) {
                String[] f = line.substring(2).split("\\s+");
                String host = f.length > 2 ? f[2].split("/")[0] : null;
                if (!inMedia) {
                    sessionHost = host;
                } else if (inAudio) {
                    mediaHost = host;
                }
            } else if (inAudio && line.toLowerCase().matches("a=rtpmap:\\d+\\s+telephone-event/8000.*")) {
                eventPayloadType = Integer.parseInt(line.substring(9).split("\\s+")[0]);
            }
        }
        String host = mediaHost != null ? mediaHost : sessionHost;
        if (port <= 0 || host == null) {
            return null;
        }
        return new Answer(new InetSocketAddress(host, port), eventPayloadType);
    }
}
