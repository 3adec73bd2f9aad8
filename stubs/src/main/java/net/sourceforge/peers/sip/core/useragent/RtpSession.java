// Stand-in for the peers SIP library (net.sourceforge.peers fork): RTP media of one call (PCMU out, RFC 4733 keys in).
package net.sourceforge.peers.sip.core.useragent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import net.sourceforge.peers.Logger;
import net.sourceforge.peers.media.SoundManager;

final class RtpSession {

    private static final int SAMPLES_PER_PACKET = 160;             // 20 ms at 8000 Hz
    private static final long PACKET_NANOS = TimeUnit.MILLISECONDS.toNanos(20);
    private static final long GRACE_NANOS = TimeUnit.MILLISECONDS.toNanos(20); // wait for late audio before silence
    private static final int DEBUG_EVERY = 50;                     // media debug summary every N packets

    private final DatagramSocket socket;
    private final Logger logger;
    private final boolean debug;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream(); // PCM waiting to be sent
    private final Thread[] threads = new Thread[3];
    private volatile boolean running;

    RtpSession(InetAddress localAddress, int port, Logger logger, boolean debug) throws SocketException {
        this.socket = new DatagramSocket(new InetSocketAddress(localAddress, port));
        this.logger = logger;
        this.debug = debug;
    }

    int getLocalPort() {
        return socket.getLocalPort();
    }

    /** Starts reading audio from the sound manager, sending it to remote, and receiving key events. */
    synchronized void start(InetSocketAddress remote, int eventPayloadType, SoundManager soundManager,
            IntConsumer onKey) {
        if (running || socket.isClosed()) {
            return;
        }
        running = true;
        threads[0] = new Thread(() -> capture(soundManager), "peers-rtp-capture");
        threads[1] = new Thread(() -> send(remote), "peers-rtp-sender");
        threads[2] = new Thread(() -> receive(eventPayloadType, onKey), "peers-rtp-receiver");
        for (Thread t : threads) {
            t.setDaemon(true);
            t.start();
        }
        logger.debug("RTP from port " + getLocalPort() + " to " + remote + ", key events on payload type "
                + eventPayloadType);
    }

    /** Stops the threads and frees the port. */
    synchronized void close() {
        running = false;
        socket.close();
        for (Thread t : threads) {
            if (t != null && t != Thread.currentThread()) {
                t.interrupt();
                try {
                    t.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void capture(SoundManager soundManager) {
        byte[] block;
        while (running && (block = soundManager.readData()) != null) {
            synchronized (pending) {
                pending.write(block, 0, block.length & ~1);
                pending.notifyAll();
            }
        }
    }

    /** Takes one packet worth of PCM; waits until the deadline for it, returns null if none came. */
    private byte[] takeFrame(long deadline) throws InterruptedException {
        int frameBytes = SAMPLES_PER_PACKET * 2;
        synchronized (pending) {
            long wait;
            while (pending.size() < frameBytes && (wait = deadline - System.nanoTime()) > 0) {
                TimeUnit.NANOSECONDS.timedWait(pending, wait);
            }
            if (pending.size() == 0) {
                return null;
            }
            byte[] all = pending.toByteArray();
            byte[] frame = Arrays.copyOf(all, frameBytes); // a short tail is padded with silence
            pending.reset();
            if (all.length > frameBytes) {
                pending.write(all, frameBytes, all.length - frameBytes);
            }
            return frame;
        }
    }

    private void send(InetSocketAddress remote) {
        SecureRandom random = new SecureRandom();
        int ssrc = random.nextInt();
        int seq = random.nextInt(0x10000);
        int timestamp = random.nextInt();
        byte[] packet = new byte[12 + SAMPLES_PER_PACKET];
        long count = 0;
        long next = System.nanoTime();
        try {
            while (running) {
                long sleep = next - System.nanoTime();
                if (sleep > 0) {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                }
                byte[] pcm = takeFrame(next + GRACE_NANOS);
                long now = System.nanoTime();
                packet[0] = (byte) 0x80;                       // version 2
                packet[1] = (byte) (count == 0 ? 0x80 : 0);   // marker on the first packet, payload type 0 (PCMU)
                putInt16(packet, 2, seq);
                putInt32(packet, 4, timestamp);
                putInt32(packet, 8, ssrc);
                for (int i = 0; i < SAMPLES_PER_PACKET; i++) {
                    int sample = pcm == null ? 0 : (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                    packet[12 + i] = linearToMuLaw(sample);
                }
                socket.send(new DatagramPacket(packet, packet.length, remote));
                count++;
                if (debug && (count == 1 || count % DEBUG_EVERY == 0)) {
                    logger.debug("RTP sent packet #" + count + " seq=" + seq + " ts=" + Integer.toUnsignedString(
                            timestamp) + (pcm == null ? " (silence)" : "") + " to " + remote);
                }
                seq = (seq + 1) & 0xffff;
                timestamp += SAMPLES_PER_PACKET;
                // audio that arrived late restarts the clock from now, so the stream follows its producer
                next = pcm != null && now > next + PACKET_NANOS / 4 ? now + PACKET_NANOS : next + PACKET_NANOS;
            }
        } catch (InterruptedException e) {
            // closed
        } catch (IOException e) {
            if (running) {
                logger.error("RTP send failed", e);
            }
        }
        if (debug) {
            logger.debug("RTP sender stopped after " + count + " packets");
        }
    }

    private void receive(int eventPayloadType, IntConsumer onKey) {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        long count = 0;
        long lastEventTimestamp = -1;
        int lastEventSsrc = 0;
        boolean lastEventEnded = false;
        while (running) {
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break; // socket closed
            }
            int length = packet.getLength();
            if (length < 12 || (buffer[0] & 0xc0) != 0x80) {
                continue;
            }
            count++;
            int payloadType = buffer[1] & 0x7f;
            int seq = getInt16(buffer, 2);
            long timestamp = getInt32(buffer, 4) & 0xffffffffL;
            int ssrc = (int) getInt32(buffer, 8);
            if (debug && (count == 1 || count % DEBUG_EVERY == 0 || payloadType == eventPayloadType)) {
                logger.debug("RTP received packet #" + count + " pt=" + payloadType + " seq=" + seq + " ts="
                        + timestamp + " from " + packet.getSocketAddress());
            }
            int offset = 12 + 4 * (buffer[0] & 0x0f);               // skip CSRC list
            if ((buffer[0] & 0x10) != 0 && length >= offset + 4) {  // skip header extension
                offset += 4 + 4 * getInt16(buffer, offset + 2);
            }
            if (payloadType != eventPayloadType || length < offset + 4) {
                continue;
            }
            int event = buffer[offset] & 0xff;
            boolean end = (buffer[offset + 1] & 0x80) != 0;
            // all packets of one key press share the RTP timestamp; the end packet is sent up to three times
            boolean newPress = timestamp != lastEventTimestamp || ssrc != lastEventSsrc || (lastEventEnded && !end);
            lastEventTimestamp = timestamp;
            lastEventSsrc = ssrc;
            lastEventEnded = end;
            if (!newPress) {
                continue;
            }
            if (event <= 11) {
                logger.debug("Key event " + event + " received");
                onKey.accept(event);
            } else {
                logger.debug("Ignored RFC 4733 event " + event);
            }
        }
        if (debug) {
            logger.debug("RTP receiver stopped after " + count + " packets");
        }
    }

    /** G.711 mu-law encoding of one 16-bit sample. */
    private static byte linearToMuLaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        int magnitude = Math.min(sign != 0 ? -sample : sample, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (magnitude >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    private static void putInt16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static void putInt32(byte[] b, int off, int v) {
        putInt16(b, off, v >>> 16);
        putInt16(b, off + 2, v);
    }

    private static int getInt16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static long getInt32(byte[] b, int off) {
        return ((long) getInt16(b, off) << 16) | getInt16(b, off + 2);
    }
}
