/*
 * Checks a profile's status as the status command and the HTTP status route report it, along with
 * licence expiry, redundancy changes and shutdown. Each test runs against sipp scripts that stand
 * in for a registrar or a VoIP gateway. The helpers parse status lines from newly printed output,
 * read the JSON route, probe whether a UDP port is bound, and poll a condition. Each test uses its
 * own port range (321xx to 324xx), so their sockets never overlap.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.call.CallInfo;
import com.garvozo.alarming.notification.sip.call.CallManager;
import com.garvozo.alarming.notification.sip.call.CallState;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfile;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.StandInSettings;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** A profile's state as the host sees it: status, licence, redundancy, shutdown. */
class ProfileStateTest {
    /**
     * The status of every profile while this gateway is not the active redundant node.
     */
    private static final String INACTIVE = "Unknown: Inactive (redundant backup)";

    @Test
    void statusesShownByTheStatusCommandAndTheStatusRoute() throws Exception {
        // Unbound and Voice share the registrar on 32110, and Forbidden has its own 403-answering
        // script on 32120.
        StandInSettings.Profile unbound = profile("record", "Unbound", 32100, 32110);
        unbound.localAddress = "1::2::3"; // no address: the call manager cannot start
        StandInSettings.Profile voice = profile("record", "Voice", 32102, 32110);
        StandInSettings.Profile forbidden = profile("config", "Forbidden", 32104, 32120);
        StandInSettings settings = Gateway.settings(unbound, voice, forbidden);
        // The web server is enabled on the port that statusRoute hard-codes.
        settings.httpPort = 32180;
        try (Sipp registrar = Sipp.start("registrar_slow.xml", 32110);
             Sipp forbidding = Sipp.start("registrar_403.xml", 32120);
             Gateway gateway = new Gateway(settings)) {
            // await searches all output so far, so the Registering line is still found even if
            // Registered was printed right after it.
            gateway.await("profile 'Voice' status: Unknown: Registering", 30);
            gateway.await("profile 'Voice' status: Good: Registered", 30);
            gateway.await("profile 'Forbidden' status: Errored: Forbidden [403]", 30);
            Map<String, String> expected = Map.of("Unbound", "Errored: Not started", "Voice", "Good: Registered",
                "Forbidden", "Errored: Forbidden [403]");
            // The unbound profile is listed with "Not started" even though its call manager never
            // ran.
            assertEquals(expected, statusCommand(gateway));
            assertEquals(expected, statusRoute());

            // Going cold makes every profile inactive, whatever its status was, in both the
            // command and the route.
            gateway.type("redundancy cold");
            expected = Map.of("Unbound", INACTIVE, "Voice", INACTIVE, "Forbidden", INACTIVE);
            assertEquals(expected, statusCommand(gateway));
            assertEquals(expected, statusRoute());
            assertTrue(registrar.passed(30), registrar.messages());
        }
    }

    @Test
    void expiredTrialShowsDemoExpiredAndRefusesNotifications() throws Exception {
        StandInSettings.Profile voice = profile("config", "Voice", 32200, 32210);
        voice.password = null; // registered without a registrar
        try (Gateway gateway = new Gateway(Gateway.settings(voice))) {
            gateway.await("profile 'Voice' status: Good: Registered", 30);
            // A licence that started 2 h ago and lasted 1 h expired 1 h ago.
            gateway.host.getHook().updateLicenseState(
                new LicenseState(Instant.now().minus(Duration.ofHours(2)), Duration.ofHours(1)));
            assertEquals(Map.of("Voice", "Unknown: Demo expired"), statusCommand(gateway));

            gateway.type("raise alice Site/Tank1");
            // The raise is refused with the bundle key, and nothing is placed or queued.
            assertTrue(gateway.output().contains("[sip.Failure.CannotAccept]"), gateway.output());
            CallManager calls = profile(gateway, "Voice").getCallManager();
            assertNull(calls.getCurrentCallDetails());
            assertTrue(calls.getOutstandingQueue().isEmpty());
        }
    }

    @Test
    void backupGatewayStartsTheProfileWhenActiveAndStopsItWhenWarm() throws Exception {
        StandInSettings settings = Gateway.settings(profile("record", "Voice", 32300, 32310));
        // A backup gateway leaves the profile inactive with its SIP port unbound until the gateway
        // turns active.
        settings.startAsBackup = true;
        try (Sipp registrar = Sipp.start("registrar_slow.xml", 32310); Gateway gateway = new Gateway(settings)) {
            SipNotificationProfile voice = profile(gateway, "Voice");
            assertEquals(INACTIVE, voice.getStatus().toString());
            assertTrue(portFree(32300));

            gateway.type("redundancy active");
            gateway.await("profile 'Voice' status: Good: Registered", 30);
            // Once active and registered, the SIP port is bound.
            assertFalse(portFree(32300));

            gateway.type("redundancy warm");
            assertTrue(registrar.passed(30), registrar.messages()); // the unregister was answered
            assertEquals(INACTIVE, voice.getStatus().toString());
            assertTrue(portFree(32300));
        }
    }

    @Test
    void shutdownHangsUpEmptiesTheQueueUnregistersAndTheProfileStartsAgainOnTheSamePorts() throws Exception {
        StandInSettings settings = Gateway.settings(profile("record", "Voice", 32400, 32410));
        CallManager calls;
        // The script handles both the registration and a call that stays connected.
        try (Sipp voip = Sipp.start("registrar_and_held_call.xml", 32410, 2)) {
            try (Gateway gateway = new Gateway(settings)) {
                gateway.await("profile 'Voice' status: Good: Registered", 30);
                gateway.type("raise alice Site/Tank1");
                // Two alarms: the first becomes the current call and the second waits in the
                // queue.
                gateway.type("raise alice Site/Tank2");
                calls = profile(gateway, "Voice").getCallManager();
                // Polls for up to 60 s until the first call is in Talking state.
                waitFor(() -> calls.getCurrentCallDetails() != null
                    && calls.getCurrentCallDetails().getState() == CallState.Talking, 60);
                assertEquals(List.of("Site/Tank2"),
                    calls.getOutstandingQueue().stream().map(CallInfo::getJobDescription).toList());
            }
            assertTrue(voip.passed(30), voip.messages()); // BYE and unregister answered
            // Closing the gateway must have emptied the queue; the current call may clear a little
            // later, hence the wait below.
            assertTrue(calls.getOutstandingQueue().isEmpty());
            waitFor(() -> calls.getCurrentCallDetails() == null, 30);
        }
        // 32400 is the SIP port and 32900 the RTP port (32400 + 500 from the local profile
        // helper); both must be released.
        assertTrue(portFree(32400) && portFree(32900));

        // Restarting with the same settings proves those ports can be bound again.
        try (Sipp registrar = Sipp.start("registrar_slow.xml", 32410); Gateway gateway = new Gateway(settings)) {
            gateway.await("profile 'Voice' status: Good: Registered", 30);
        }
    }

    /** A profile registering as alarm / secret, its SIP and RTP ports in this test's range. */
    private static StandInSettings.Profile profile(String type, String name, int sipPort, int voipPort) {
        StandInSettings.Profile p = Gateway.profile(type, name, sipPort, voipPort);
        // Overrides Gateway.profile's sipPort + 1000, so that SIP and RTP ports stay inside the
        // test's range; for example 32300 gives 32800.
        p.rtpPort = sipPort + 500;
        p.password = "secret";
        return p;
    }

    private static SipNotificationProfile profile(Gateway gateway, String name) {
        return (SipNotificationProfile) gateway.host.getNotificationManager().getProfile(name);
    }

    /** Each profile's status as the start's status command prints it. */
    private static Map<String, String> statusCommand(Gateway gateway) {
        // Only lines printed after this point are parsed, so older status lines in the output are
        // ignored.
        int from = gateway.output().length();
        gateway.type("status");
        Map<String, String> statuses = new HashMap<>();
        gateway.output().substring(from).lines().filter(l -> l.startsWith("[host] profile '") && l.contains("': "))
            .forEach(l -> statuses.put(l.substring(16, l.indexOf("': ")), l.substring(l.indexOf("': ") + 3)));
        return statuses;
    }

    /** Each profile's status as the route /status/profiles gives it. */
    private static Map<String, String> statusRoute() throws Exception {
        // Port 32180 matches the httpPort set in the status test, the only test that enables the
        // web server.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:32180/data/sip/status/profiles")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        Map<String, String> statuses = new HashMap<>();
        JSONArray profiles = new JSONObject(response.body()).getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject status = profiles.getJSONObject(i).getJSONObject("status");
            statuses.put(profiles.getJSONObject(i).getString("name"),
                status.getString("label") + ": " + status.getString("message"));
        }
        return statuses;
    }

    private static boolean portFree(int port) {
        // Binding succeeds only if no socket holds the port, and the probe socket is closed at
        // once.
        try (DatagramSocket ignored = new DatagramSocket(new InetSocketAddress("127.0.0.1", port))) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The long factor keeps seconds * 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met within " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }
}
