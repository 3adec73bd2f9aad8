/*
 * Starts a gateway with no profiles and checks what the module hook put in place during setup and
 * startup. These include the bundle strings, the phone contact type, call-script records and
 * resources, and the MaryTTS engine. They also include the extended alarm and user properties, the
 * profile type, the extension points and a migration strategy. After the gateway closes, the test
 * checks that shutdown removed them. context and engine are declared outside the try so they can
 * still be used after close.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.content.tts.MaryTTSEngine;
import com.garvozo.alarming.notification.sip.content.tts.TtsTestManager;
import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.alarming.notification.sip.profile.CallScriptConfig;
import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.UserProperties;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSEngine;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import simpleorm.dataset.SQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleLifecycleTest {

    @Test
    void setupStartupServicesAndShutdown() throws Exception {
        GatewayContext context;
        TTSEngine engine;
        try (Gateway gateway = new Gateway(Gateway.settings())) {
            context = gateway.host.getContext();
            SipModuleHook hook = gateway.host.getHook();

            // setup
            assertEquals("Voice Notification", BundleUtil.get().getString("sip.ProfileType.Name"));
            assertTrue(context.getUserSourceManager().getContactTypes().contains(ContactType.PHONE));
            // The internal DB holds script records for four languages; de exists only as a config
            // resource, as the loop further down shows.
            Map<String, String> greetings = scriptGreetings(context);
            assertEquals(List.of("en", "es", "fr", "it"), greetings.keySet().stream().sorted().toList());
            assertTrue(greetings.get("es").startsWith("Hola"), greetings.get("es"));
            // A second call must not add records: the count stays 4.
            hook.setupInternalDB();
            assertEquals(4, scriptGreetings(context).size());
            engine = TtsTestManager.get().getEngine();
            assertInstanceOf(MaryTTSEngine.class, engine);
            // The hook must be subscribed to the alarm notification service.
            assertTrue(context.getModuleServicesManager().isSubscribed(AlarmNotificationContext.class, hook));

            // startup
            assertTrue(context.getAlarmManager().getExtendedConfigProperties().contains(CallProperties.CUSTOM_MESSAGE));
            assertTrue(context.getUserSourceManager().getUserProperties().contains(UserProperties.PIN));
            assertFalse(hook.isLicenseExpired());

            // the alarm notification service is ready
            assertEquals(List.of("SipNotification"), gateway.host.getNotificationManager().getProfileTypes().stream()
                .map(t -> t.getTypeId()).toList());
            TTSEngineManager tts = context.getModuleServicesManager().getService(TTSEngineManager.class);
            // The English talker comes from the MaryTTS engine checked above.
            assertTrue(tts.getTalkerFor(new TTSVoiceDescriptor(Locale.ENGLISH)).isAvailable());
            assertTrue(context.getConfigurationManager().getExtensionPoints().containsAll(hook.getExtensionPoints()));
            assertTrue(context.getConfigurationManager().getResourceTypes().contains(CallScriptConfig.META));
            // Resources exist for all five languages, one more than the DB records.
            for (String tag : List.of("de", "en", "es", "fr", "it")) {
                assertTrue(context.getConfigurationManager().getResource(CallScriptConfig.META, tag).isPresent(), tag);
            }
            assertEquals("Call Script Migrator", hook.getRecordMigrationStrategies().get(0).getStrategyName());
        }

        // shutdown undid it
        assertTrue(context.getModuleServicesManager().getService(AlarmNotificationContext.class)
            .getAlarmNotificationManager().getProfileTypes().isEmpty());
        assertFalse(context.getUserSourceManager().getContactTypes().contains(ContactType.PHONE));
        assertFalse(context.getUserSourceManager().getUserProperties().contains(UserProperties.PIN));
        assertTrue(context.getAlarmManager().getExtendedConfigProperties().isEmpty());
        // Once the bundle is removed, getStringLenient falls back to returning the key itself.
        assertEquals("sip.ProfileType.Name", BundleUtil.get().getStringLenient("sip.ProfileType.Name"));
        // The engine was shut down with the module, so rendering throws.
        assertThrows(IllegalStateException.class, () -> engine.getTalker(null).render("Hello"));
    }

    /**
     * Maps each record's locale string to its greeting; toMap throws IllegalStateException on a
     * repeated locale, so duplicated records would also fail the test.
     */
    private static Map<String, String> scriptGreetings(GatewayContext context) {
        return context.getPersistenceInterface().query(new SQuery<>(ScriptSettingsRecord.META)).stream()
            .collect(Collectors.toMap(r -> r.getLocale().toString(), r -> r.getString(ScriptSettingsRecord.Greeting)));
    }
}
