package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.gateway.StandInSettings;
import com.garvozo.ignition.gateway.localdb.PersistenceInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import simpleorm.dataset.SQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Calls placed through the start (hook, profile, sendNotification) to sipp as the phone. */
class VoiceCallTest {
    /**
     * The phone scenarios in this class all use this port, so they must run one after another.
     */
    private static final int PHONE = 31300;
    private static final int MEDIA = 31308; // where the phone's SDP sends the call's audio: this test listens there

    @Test
    void answeredCallSpeaksTheScriptAndKeyOneAcknowledges() throws Exception {
        try (Gateway gateway = new Gateway(Gateway.settings(profile("Voice", 31330)));
             Speech speech = new Speech();
             Sipp phone = Sipp.start("phone_ack.xml", PHONE, "media=" + MEDIA)) {
            // Wait until the profile is registered before raising, or the notification could not
            // be accepted.
            gateway.await("profile 'Voice' status: Good: Registered", 30);
            gateway.type("raise alice Site/Tank1");
            assertTrue(phone.passed(90), phone.messages());
            gateway.await("notification #1 to alice (Site/Tank1) via 'Voice': done", 30);

            assertTrue(phone.messages().contains("INVITE sip:1001@127.0.0.1:" + PHONE), phone.messages());
            assertFalse(phone.messages().contains("REGISTER"), "no password: registered without traffic");
            assertTrue(speech.packets.get() > 100, "speech packets: " + speech.packets); // 2 s of speech at least
            AlarmEvent alarm = gateway.host.getContext().getAlarmManager().getEvents().get(0);
            assertTrue(alarm.getOrDefault(CommonAlarmProperties.IsAcked));
            assertEquals("usr-prov:default:/usr:alice", alarm.get(CommonAlarmProperties.AckUser).toString());
            // The audit order is checked exactly, so the call must have started, been confirmed,
            // acknowledged and completed in that order.
            assertEquals(List.of("call started Tank1", "answer confirmed", "call acknowledged Tank1",
                "call completed Tank1"), audit(gateway));
        }
    }

    @Test
    void pinThenKeysRepeatIgnoreAndAcknowledgeEachAlarm() throws Exception {
        try (Gateway gateway = new Gateway(Gateway.settings(profile("Voice", 31332)));
             CapturedLog log = new CapturedLog();
             Sipp phone = Sipp.start("phone_pin.xml", PHONE, "media=" + MEDIA)) {
            gateway.await("profile 'Voice' status: Good: Registered", 30);
            // The "pin" option makes the call ask for a PIN before the alarms are read.
            gateway.type("raise alice Site/Tank1,Site/Tank2 pin");
            assertTrue(phone.passed(120), phone.messages());
            gateway.await("notification #1 to alice (Site/Tank1, Site/Tank2) via 'Voice': done", 30);

            // 9# is refused and the PIN asked again; 1234# passes; 3 is taken by the first alarm (repeats it)
            String text = log.text();
            int invalidPin = text.indexOf("Playing phrase: invalidpin");
            assertTrue(invalidPin >= 0 && invalidPin < text.indexOf("Playing phrase: challengepassed"), text);
            assertTrue(text.matches("(?s).*\\(tts_[-0-9]+\\) Received feedback '3'\\. Consumed\\? true.*"), text);
            List<AlarmEvent> alarms = gateway.host.getContext().getAlarmManager().getEvents();
            // Key 3 only repeats the first alarm, so that alarm stays unacknowledged and is
            // audited as ignored.
            assertFalse(alarms.get(0).getOrDefault(CommonAlarmProperties.IsAcked));
            assertTrue(alarms.get(1).getOrDefault(CommonAlarmProperties.IsAcked));
            assertEquals(List.of("call started Tank1", "call started Tank2", "answer confirmed", "call ignored Tank1",
                "call acknowledged Tank2", "call completed Tank1", "call completed Tank2"), audit(gateway));
        }
    }

    @Test
    void callsEndingOtherwise() throws Exception {
        // A short answer timeout makes the unanswered call get cancelled quickly.
        StandInSettings.Profile shortAnswer = profile("Short", 31334);
        shortAnswer.answerTimeout = 4;
        StandInSettings.Profile capped = profile("Capped", 31336);
        capped.maxCallDuration = 0; // minutes, counted from the first key press
        try (Gateway gateway = new Gateway(Gateway.settings(shortAnswer, capped)); CapturedLog log = new CapturedLog()) {
            gateway.await("profile 'Capped' status: Good: Registered", 30);

            // nobody answers within the answer timeout: CANCEL (the 487 that follows may still count as a failure)
            placeCall(gateway, log, "phone_no_answer.xml", 1, "Site/NoAnswer", "Short");
            assertTrue(log.text().contains("Call has exceeded its permitted lifespan, cancelling."), log.text());

            // busy
            placeCall(gateway, log, "phone_busy.xml", 2, "Site/Busy", "Short");
            log.await("Finished with a result of 'Failure'", 5);

            // the phone hangs up first: the call ends there, without a BYE of ours
            placeCall(gateway, log, "phone_hangs_up.xml", 3, "Site/HangUp", "Short", "media=" + MEDIA);
            assertTrue(log.text().contains("remote hangup") && !log.text().contains("Sending termination request"),
                log.text());

            // a key press confirms the call; it outlives its maximum duration and is hung up (the phone wants the BYE
            // within 15 s: well before the script's end and the answer timeout of 60 s)
            placeCall(gateway, log, "phone_one_key.xml", 4, "Site/Capped", "Capped", "media=" + MEDIA);
            assertTrue(log.text().contains("Call has exceeded its permitted lifespan, cancelling."), log.text());
            log.await("Finished with a result of 'Answered'", 5);
        }
    }

    @Test
    void registrationAndNotificationsThatFail() throws Exception {
        StandInSettings.Profile auth = profile("Auth", 31338);
        auth.password = "secret";
        // This profile is built directly rather than through profile(), so it gets its own
        // registrar port (PHONE + 20) and has its RTP port set by hand.
        StandInSettings.Profile refused = Gateway.profile("record", "Refused", 31340, PHONE + 20);
        refused.rtpPort = 31440;
        refused.password = "secret";
        try (Gateway gateway = new Gateway(Gateway.settings(auth, refused)); CapturedLog log = new CapturedLog();
             Sipp registrar = Sipp.start("registrar.xml", PHONE); // answers a retransmission of the first REGISTER
             Sipp refusing = Sipp.start("registrar_403.xml", PHONE + 20)) {
            gateway.await("profile 'Auth' status: Good: Registered", 60);
            assertTrue(registrar.passed(10), registrar.messages());
            assertTrue(registrar.messages().contains("Authorization: Digest username=\"alarm\""));
            gateway.await("profile 'Refused' status: Errored: Forbidden [403]", 60);
            assertTrue(refusing.passed(10), refusing.messages());

            // the refused profile will try again, and meanwhile cannot accept notifications
            log.await("Scheduling register attempt to run in 60000 ms", 5);
            gateway.type("raise alice Site/Tank1 profile=Refused");
            gateway.await("notification #1 to alice (Site/Tank1) via 'Refused': failed: ", 5);
            assertTrue(gateway.output().contains("[sip.Failure.CannotAccept]"), gateway.output());

            // no call script at all: the job fails
            PersistenceInterface db = gateway.host.getContext().getPersistenceInterface();
            // Deleting every script, English included, leaves the Auth profile's call with no
            // script.
            db.query(new SQuery<>(ScriptSettingsRecord.META)).forEach(db::deleteRecord);
            gateway.type("raise alice Site/Tank2 profile=Auth");
            gateway.await("notification #2 to alice (Site/Tank2) via 'Auth': failed: ", 30);
            assertTrue(gateway.output().contains("[sip.Failure.Unspecified]"), gateway.output());
            assertTrue(log.text().contains("Script not found."), log.text());
        }
    }

    private static StandInSettings.Profile profile(String name, int sipPort) {
        StandInSettings.Profile p = Gateway.profile("record", name, sipPort, PHONE);
        // For example, SIP 31330 gives RTP 31430, which keeps each profile's media port apart from
        // the others.
        p.rtpPort = sipPort + 100;
        return p;
    }

    /** Raises notification n through the profile, the phone playing the scenario; both end well. */
    private static void placeCall(Gateway gateway, CapturedLog log, String scenario, int n, String alarm, String profile,
        String... variables) throws Exception {
        // Clearing the log means each call's checks see only that call's lines.
        log.clear();
        // The phone is closed after each call, so the next scenario can bind the same port.
        try (Sipp phone = Sipp.start(scenario, PHONE, variables)) {
            gateway.type("raise alice " + alarm + " profile=" + profile);
            assertTrue(phone.passed(60), phone.messages());
            gateway.await("notification #%d to alice (%s) via '%s': done".formatted(n, alarm, profile), 30);
        }
    }

    /** Audit records as "action alarm" (the alarm's display path without the site). */
    private static List<String> audit(Gateway gateway) {
        return gateway.host.getContext().getAuditManager().getProfile("Audit").getRecords().stream()
            .map(r -> r.getAction() + (r.getActionTarget() == null ? ""
                : " " + r.getActionTarget().replaceAll(".*/tag:Site/(\\w+):.*", "$1"))).toList();
    }

    /** Counts the RTP packets reaching the phone's media port that carry speech (not silence). */
    private static final class Speech implements AutoCloseable {
        final AtomicInteger packets = new AtomicInteger();
        /**
         * The socket is bound before the phone starts (the try resource order), so no early packet
         * is lost.
         */
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", MEDIA));

        Speech() throws Exception {
            Thread t = new Thread(() -> {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                try {
                    while (true) {
                        socket.receive(p);
                        // This skips the 12-byte RTP fixed header and assumes no CSRC entries or
                        // header extension.
                        for (int i = 12; i < p.getLength(); i++) {
                            // Mu-law stores its bits inverted. The complement undoes that, 0x70
                            // keeps the three exponent bits, and >= 0x40 means exponent 4 or more.
                            if ((~p.getData()[i] & 0x70) >= 0x40) { // a mu-law sample of magnitude > ~1000
                                packets.incrementAndGet();
                                // A packet is counted once, however many loud samples it has.
                                break;
                            }
                        }
                    }
                } catch (Exception closed) {
                    // done
                }
            });
            // As a daemon, the thread cannot keep the JVM alive if close() is never reached.
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
