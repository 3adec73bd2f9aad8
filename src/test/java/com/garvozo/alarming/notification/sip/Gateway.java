package com.garvozo.alarming.notification.sip;

import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.StandInSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

/** The stand-in gateway of the start, driven as a user types to it; what it prints is kept. */
final class Gateway implements AutoCloseable {
    final StandInGateway host;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Gateway(StandInSettings settings) throws Exception {
        // Autoflush writes each printed line into the buffer immediately, so output() and await()
        // see it. Both sides use UTF-8.
        host = new StandInGateway(settings, new PrintStream(out, true, StandardCharsets.UTF_8));
        host.start();
    }

    /** Settings without web server, with user alice (phone 1001, PIN 1234, English). */
    static StandInSettings settings(StandInSettings.Profile... profiles) {
        StandInSettings s = new StandInSettings();
        // Port 0 means no web server. Tests that need the status route set their own port.
        s.httpPort = 0;
        s.profiles.addAll(List.of(profiles));
        StandInSettings.UserSettings alice = new StandInSettings.UserSettings();
        alice.name = "alice";
        alice.firstName = "Alice";
        alice.phones.add("1001");
        alice.pin = "1234";
        alice.language = "en";
        s.users.add(alice);
        return s;
    }

    /** A profile calling the phone (or gateway) on 127.0.0.1:phonePort, its agent on sipPort and sipPort + 1000. */
    static StandInSettings.Profile profile(String type, String name, int sipPort, int phonePort) {
        StandInSettings.Profile p = new StandInSettings.Profile();
        p.type = type;
        p.name = name;
        p.host = "127.0.0.1:" + phonePort;
        p.username = "alarm";
        p.sipPort = sipPort;
        // For example, SIP port 32400 gets RTP port 33400. Callers may override this.
        p.rtpPort = sipPort + 1000;
        p.localAddress = "127.0.0.1";
        p.auditProfile = "Audit";
        return p;
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Types a command. */
    void type(String line) {
        host.execute(line);
    }

    /** Waits until the gateway has printed the text. */
    void await(String text, long seconds) throws InterruptedException {
        // Polls every 100 ms and fails with everything printed so far.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!output().contains(text)) {
            if (System.currentTimeMillis() > end) {
                fail("Gateway did not print '" + text + "':\n" + output());
            }
            Thread.sleep(100);
        }
    }

    @Override
    public void close() {
        // Called on every exit from try-with-resources, so the ports and profiles are released
        // even when an assertion fails.
        host.stop();
    }
}
