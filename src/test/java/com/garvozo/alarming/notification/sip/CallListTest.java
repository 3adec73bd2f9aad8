/*
 * Runs NotificationJob and CallManager on a gateway built from settings, with calls handled by a
 * Phone lambda. The tests check which numbers are dialled, in what order, the wait each call
 * carries, and when calls stop early. Every call is recorded in calls and every notification
 * outcome in outcome. JUnit gives each test method its own instance, so these lists start empty
 * per test. Two tests instead type commands into the gateway and wait on its console and on the
 * captured log, because they use test mode and real waits.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.call.CallManager;
import com.garvozo.alarming.notification.sip.call.NotificationJob;
import com.garvozo.alarming.notification.sip.call.Phone;
import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.alarming.notification.sip.profile.PeersConfig;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileConfig;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.StandInSettings;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Who is called, when and how often, for one notification (NotificationJob, and the waits of the CallManager). */
class CallListTest {
    private final List<String> calls = new ArrayList<>();   // "number after waitMS", as the phone was asked
    /**
     * One entry per finished notification, in order: "done", or "failed " followed by the
     * message's key.
     */
    private final List<String> outcome = new ArrayList<>();

    @Test
    void everyNumberIsCalledWithItsRetriesAndTheDelaysBetweenCalls() throws Exception {
        try (Gateway gateway = new Gateway(settings())) {
            NotificationContext ctx = notification(gateway, "bob", Set.of());
            // One retry per contact gives two passes over bob's numbers. The retry delay of 7
            // appears on the calls as 7000 ms, and the 3000 ms between notifications separates the
            // numbers within a pass.
            ctx.set(CallProperties.RetriesPerContact, 1);
            ctx.set(CallProperties.DelayBetweenRetries, 7);
            ctx.set(NotificationBlockProperties.TIME_BETWEEN_NOTIFICATIONS, 3000L);
            Phone phone = (call, script) -> record(call.getNumber() + " after " + call.getWaitTimeMS());

            job(gateway, ctx).run(phone);
            // Trace: first pass 1002 with no wait, then 1003 after 3000; the retry pass opens with
            // 1002 after the 7000 ms retry delay, then 1003 after 3000 again.
            assertEquals(List.of("1002 after 0", "1003 after 3000", "1002 after 7000", "1003 after 3000"), calls);
            assertEquals(List.of("done"), outcome);

            // a later job of the same notification waits the time between notifications before its first call
            calls.clear();
            job(gateway, ctx).run(phone);
            assertEquals("1002 after 3000", calls.get(0));
        }
    }

    @Test
    void alarmsMeetingTheDropoutConditionsCancelTheCallsLeft() throws Exception {
        try (Gateway gateway = new Gateway(settings(Gateway.profile("record", "Voice", 31350, 31300)))) {
            // acknowledged elsewhere during the first call: bob's second number is not called
            NotificationContext ctx = notification(gateway, "bob", Set.of(DropoutCondition.Acknowledged));
            AlarmEvent alarm = ctx.getAlarmEvents().get(0);
            job(gateway, ctx).run((call, script) -> {
                // Acknowledging from inside the first call makes the alarm meet the dropout
                // condition before the job moves on to 1003.
                gateway.host.getContext().getAlarmManager().acknowledge(List.of(alarm.getId()), new EventData());
                return record(call.getNumber());
            });
            assertEquals(List.of("1002"), calls);
            assertEquals(List.of("done"), outcome);

            // cleared while the call to the second number waits the time between notifications (test mode: no
            // call is placed, the waits are real)
            try (CapturedLog log = new CapturedLog()) {
                // between=60 appears in the log as a 60000 ms wait, as the second await expects.
                gateway.type("raise bob Site/Tank2 test between=60");
                log.await("The following number would have been called: 1003", 30);
                log.await("call will wait for 60000 ms", 10);
                // The clear comes well inside the 60 s wait, and the 20 s limit on done is shorter
                // than that wait, so done has to come from the cancellation.
                gateway.type("clear 2");
                gateway.await("notification #1 to bob (Site/Tank2) via 'Voice': done", 20);
                assertTrue(log.text().contains("Call canceled, no longer necessary after wait"), log.text());
            }
        }
    }

    @Test
    void testModeAndAUserWithoutPhoneCallNobody() throws Exception {
        try (Gateway gateway = new Gateway(settings(Gateway.profile("record", "Voice", 31352, 31300)));
             CapturedLog log = new CapturedLog()) {
            // Waits for registration before raising, so the test-mode notification is handled by a
            // registered profile.
            gateway.await("profile 'Voice' status: Good: Registered", 30);
            gateway.type("raise alice Site/Tank1 test");
            gateway.await("notification #1 to alice (Site/Tank1) via 'Voice': done", 30);
            assertTrue(log.text().contains("The following number would have been called: 1001"), log.text());

            // Carol has no phone, so her notification finishes within 5 s and no INVITE ever
            // reaches the log.
            gateway.type("raise carol Site/Tank2");
            gateway.await("notification #2 to carol (Site/Tank2) via 'Voice': done", 5);
            assertFalse(log.text().contains("INVITE"), log.text());
            // Neither the test-mode notification nor carol's leaves a record in the Audit profile.
            assertTrue(gateway.host.getContext().getAuditManager().getProfile("Audit").getRecords().isEmpty());
        }
    }

    @Test
    void aJobForAnErroredCallManagerFailsAndIsNotQueued() throws Exception {
        try (Gateway gateway = new Gateway(settings());
             DatagramSocket taken = new DatagramSocket(31354, InetAddress.getLoopbackAddress())) {
            // The advanced settings carry the port 31354 held by the socket and the local address
            // 127.0.0.1.
            SipNotificationProfileConfig config = new SipNotificationProfileConfig(null, null,
                new SipNotificationProfileConfig.Advanced(null, 31354, 31454, null, "127.0.0.1", null, false), null);
            CallManager manager = new CallManager(config, gateway.host.getHook().getVoiceDir(),
                new PeersConfig(config, gateway.host.getContext()));
            assertEquals(CallManager.CMState.Errored, manager.getState()); // its SIP port is taken

            // Queuing on an errored manager reports failure through the notification's outcome
            // straight away and keeps nothing queued.
            manager.queueJob(job(gateway, notification(gateway, "bob", Set.of())));
            assertEquals(List.of("failed sip.Failure.Unspecified"), outcome);
            assertTrue(manager.getOutstandingQueue().isEmpty());
        }
    }

    /** Alice (phone 1001), bob (1002, 1003) and carol (no phone); the profile's RTP port next to its SIP port. */
    private static StandInSettings settings(StandInSettings.Profile... profiles) {
        for (StandInSettings.Profile p : profiles) {
            // For example, SIP port 31350 gives RTP port 31450.
            p.rtpPort = p.sipPort + 100;
        }
        StandInSettings s = Gateway.settings(profiles);
        s.users.add(user("bob", "1002", "1003"));
        s.users.add(user("carol"));
        return s;
    }

    private static StandInSettings.UserSettings user(String name, String... phones) {
        StandInSettings.UserSettings u = new StandInSettings.UserSettings();
        u.name = name;
        u.phones.addAll(List.of(phones));
        return u;
    }

    /** A notification of the user about a new active alarm; its outcome is recorded. */
    private NotificationContext notification(Gateway gateway, String user, Set<DropoutCondition> dropout) {
        GatewayContext context = gateway.host.getContext();
        // Every notification here concerns one new Active alarm on Site/Tank1; the dropout test
        // reads it back to acknowledge it.
        AlarmEvent alarm = context.getAlarmManager().createEvent("Site/Tank1", "Alarm", AlarmStateTransition.Active);
        return new NotificationContext(List.of(alarm), context.getUserSourceManager().getUser(user), dropout,
            new NotificationContext.Outcome() {
                public void done() {
                    outcome.add("done");
                }

                public void failed(LocalizedString message) {
                    outcome.add("failed " + message.getKey());
                }
            });
    }

    private static NotificationJob job(Gateway gateway, NotificationContext ctx) {
        // The script factory ignores its arguments and returns an empty Script, so no voices or
        // call-script resources are needed. The profile is Voice, the audit profile null and the
        // speed Normal.
        return new NotificationJob(gateway.host.getContext(), ctx, (context, n, user, profile, audit, speed) -> new Script(),
            "Voice", null, TTSSpeed.Normal);
    }

    /**
     * Every call is reported as NotAnswered, so the job goes on to the next number and, in the
     * first test, into the retry pass.
     */
    private Phone.CallResult record(String call) {
        calls.add(call);
        return Phone.CallResult.NotAnswered;
    }
}
