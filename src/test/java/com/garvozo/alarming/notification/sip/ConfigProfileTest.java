/*
 * Tests voice profiles of type "config". The first test places a real call through a sipp script
 * that acts as a digest-authenticating outbound proxy. It checks registration, acknowledgement,
 * the audit entry, the German greeting and the slow voice rate. The second checks settings
 * validation and defaults, the audit-profile reference, the web UI form and menu action, and how
 * the bind-address system properties override the configured addresses. Each test starts its own
 * Gateway and closes it before checking what sipp received.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.profile.PeersConfig;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfile;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileConfig;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.gateway.StandInSettings;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.web.nav.MenuAction;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Voice profiles kept as config resources, created through the module's extension point. */
class ConfigProfileTest {
    /**
     * UDP port of the sipp proxy, also written into the profile's outbound proxy URI.
     */
    private static final int VOIP = 32510;

    @Test
    void configProfileCallsWithItsOwnSettingsAndTheCallScriptResources() throws Exception {
        // the VoIP gateway's address names no listener: every request goes through the outbound proxy (sipp)
        StandInSettings.Profile p = Gateway.profile("config", "Config", 32500, 32599);
        p.rtpPort = 32560;
        p.password = "secret";
        p.authId = "voice-auth";
        p.outboundProxy = "sip:127.0.0.1:" + VOIP;
        p.publicAddress = "127.0.0.1";
        p.voiceRate = "Slow";
        StandInSettings settings = Gateway.settings(p);
        settings.users.get(0).language = "de"; // a call script resource exists for de, no script record does
        // Sipp is opened outside the gateway's try, so it is still running when the gateway closes
        // and can take the unregister.
        try (Sipp voip = Sipp.start("proxy_digest_call.xml", VOIP, 2)) {
            try (Gateway gateway = new Gateway(settings)) {
                // Installed after the gateway started, so the module's MaryTTS engine is already
                // registered and gets replaced; only English and German voices exist.
                RecordingVoices voices = RecordingVoices.install(gateway.host.getContext(), Locale.ENGLISH, Locale.GERMAN);
                assertInstanceOf(SipNotificationProfile.class, gateway.host.getNotificationManager().getProfile("Config"));
                gateway.await("profile 'Config' status: Good: Registered", 30); // digest of voice-auth / secret
                gateway.type("raise alice Site/Tank1");
                // Up to 120 s for the call to be placed, answered and acknowledged.
                gateway.await("via 'Config': done", 120);
                gateway.type("alarms");
                gateway.type("audit");
                // output() is cumulative, so the replies to both the alarms and the audit commands
                // are in it.
                assertTrue(gateway.output().contains("Site/Tank1 Alarm Active, acknowledged by"), gateway.output());
                assertTrue(gateway.output().contains("call acknowledged | target prov:default:/tag:Site/Tank1"));
                // Alice's language was set to de, so the greeting comes from the German call
                // script resource.
                assertTrue(voices.spoken.get(0).startsWith("de: Hallo Alice"), voices.spoken.toString());
                // The profile's voiceRate "Slow" must reach the talker through setDesiredSpeed.
                assertEquals(TTSSpeed.Slow, voices.speed);
            }
            assertTrue(voip.passed(30), voip.messages()); // the unregister came too
            String messages = voip.messages();
            assertTrue(messages.contains("INVITE sip:1001@127.0.0.1:32599"), messages);
            assertTrue(messages.contains("From: <sip:alarm@127.0.0.1:32599>"));
            assertTrue(messages.contains("Contact: <sip:alarm@127.0.0.1:32500>"));
        }
    }

    @Test
    void validationDefaultsReferenceWebUiAndBindAddresses() throws Exception {
        // SIP port 0 is outside 1-65535 and must be reported alongside the hostname error.
        StandInSettings.Profile bad = Gateway.profile("config", "Bad", 0, 32599);
        bad.host = "no host!";
        try (Gateway gateway = new Gateway(Gateway.settings(bad))) {
            // The text block ends with a newline, so each expected line is matched in full; the
            // refused profile must then be absent from the manager.
            assertTrue(gateway.output().contains("""
                [host] profile 'Bad' refused: Invalid settings for profile 'Bad':
                [host] voipGateway.host: 'no host!' is not a valid hostname
                [host] advanced.sipPort: 0 is not a port (1-65535)
                """), gateway.output());
            assertNull(gateway.host.getNotificationManager().getProfile("Bad"));

            // The cast relies on the hook's first extension point being the SIP one.
            SipNotificationProfileExtensionPoint ep =
                (SipNotificationProfileExtensionPoint) gateway.host.getHook().getExtensionPoints().get(0);
            assertEquals(List.of("Settings cannot be null"), ep.validateSettings(null).getMessages());
            // Each bad value yields its own field key: the malformed host, the four zero or
            // negative call settings, ports 0 and 65536, and the three malformed addresses, so a
            // missing check shows up as a missing key.
            ValidationErrors errors = ep.validateSettings(new SipNotificationProfileConfig(
                new SipNotificationProfileConfig.VoipGateway("pbx..example", null, null, null),
                new SipNotificationProfileConfig.CallSettings(0, -1, 0, 0, false, TTSSpeed.Normal),
                new SipNotificationProfileConfig.Advanced(null, 0, 65536, "1::2::3", "1::2::", "::1::", false), null));
            assertEquals(Set.of("voipGateway.host", "callSettings.answerTimeout", "callSettings.maxQueue",
                "callSettings.maxWait", "callSettings.maxCallDuration", "advanced.sipPort", "advanced.rtpPort",
                "advanced.localAddress", "advanced.backupLocalAddress", "advanced.publicAddress"),
                errors.getFieldMessages().keySet());

            SipNotificationProfileConfig defaults = ep.defaultSettings().orElseThrow();
            // The defaults must pass their own validation.
            assertTrue(ep.validateSettings(defaults).isEmpty());
            assertEquals(List.of(5060, 8000, 60, 10, 10, 5), List.of(defaults.getSipPort(), defaults.getRtpPort(),
                defaults.getAnswerTimeout(), defaults.getMaxQueue(), defaults.getMaxWait(), defaults.getMaxCallDuration()));
            assertEquals(TTSSpeed.Normal, defaults.getVoiceRate());

            ExtensionPoint.ReferenceProperty<SipNotificationProfileConfig> audit = ep.getReferenceProperties().get(0);
            assertEquals(AuditProfileType.RESOURCE_TYPE, audit.getTargetType());
            SipNotificationProfileConfig audited = new SipNotificationProfileConfig(
                new SipNotificationProfileConfig.VoipGateway("pbx", null, null, null), null, null, "Audit");
            assertEquals("Audit", audit.read(audited));
            // The match is case-sensitive here: "audit" does not refer to "Audit".
            assertFalse(audit.refersTo(audited, "audit"));
            // rename returns a config that has the new audit profile but keeps the other fields,
            // such as the host.
            SipNotificationProfileConfig renamed = audit.rename(audited, "Plant Audit");
            assertEquals("Plant Audit", renamed.getAuditProfile());
            assertEquals("pbx", renamed.getHost());

            // The form must carry the notification profile resource type, the type id, the
            // ADVANCED category, the base schema's enabled flag and exactly four settings groups.
            JsonObject form = ep.getWebUiComponent(ExtensionPoint.ComponentType.SETTINGS_FORM).orElseThrow().toJson();
            assertEquals(AlarmNotificationProfileConfig.RESOURCE_TYPE.toString(), form.get("resourceType").getAsString());
            assertEquals("SipNotification", form.get("typeId").getAsString());
            assertEquals("[\"ADVANCED\"]", form.get("advancedCategories").toString());
            assertTrue(form.getAsJsonObject("baseSchema").getAsJsonObject("properties").has("enabled"));
            assertEquals(Set.of("voipGateway", "callSettings", "advanced", "auditProfile"),
                form.getAsJsonObject("settingsSchema").getAsJsonObject("properties").keySet());
            MenuAction details = ep.getMenuActions().get(0);
            assertEquals("View Details", details.getTitle());
            assertEquals("VoiceNotificationDetails", details.getComponent().getComponentName());
            assertEquals("/res/sip/js/web-ui/voice-notification.js", details.getComponent().getModule().getPath());

            // the bind address system properties override the config's local and public address
            GatewayContext context = gateway.host.getContext();
            SipNotificationProfileConfig addressed = new SipNotificationProfileConfig(null, null,
                new SipNotificationProfileConfig.Advanced(null, 5060, 8000, null, "127.0.0.3", "127.0.0.4", false), null);
            PeersConfig peers = new PeersConfig(addressed, context);
            assertEquals(List.of("127.0.0.3", "127.0.0.4"), List.of(peers.getLocalInetAddress().getHostAddress(),
                peers.getPublicInetAddress().getHostAddress()));
            // These properties are global to the JVM, so the finally block clears them for later
            // tests.
            System.setProperty("ignition.voice.localbindaddr", "127.0.0.5");
            System.setProperty("ignition.voice.publicbindaddr", "127.0.0.6");
            try {
                peers = new PeersConfig(addressed, context);
                assertEquals(List.of("127.0.0.5", "127.0.0.6"), List.of(peers.getLocalInetAddress().getHostAddress(),
                    peers.getPublicInetAddress().getHostAddress()));
            } finally {
                System.clearProperty("ignition.voice.localbindaddr");
                System.clearProperty("ignition.voice.publicbindaddr");
            }
        }
    }
}
