/*
 * Drives both alarm script factories, the record profile's and the hook's resource-based one, on a
 * gateway with two voice profiles and users who speak Spanish and German. The tests check which
 * texts a call speaks, which locale and voice are chosen, and which error comes back when nothing
 * fits. Voices are installed per test through RecordingVoices, and the assertions read the texts
 * and speeds it recorded. Scripts are walked by state name with transitionTo, and their feedback
 * handlers are fed key presses. A fresh gateway is started before each test and closed after it.
 * One test migrates the script records of the internal database into call-script resources and
 * reads them back.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;
import com.garvozo.alarming.notification.sip.content.phrases.AbstractPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.TtsPhrase;
import com.garvozo.alarming.notification.sip.content.scripts.AlarmScriptFactory;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleLocaleException;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptException;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptOrVoiceException;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleVoiceException;
import com.garvozo.alarming.notification.sip.content.scripts.SettingsBasedScript;
import com.garvozo.alarming.notification.sip.content.scripts.VoiceUnavailableException;
import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.alarming.notification.sip.profile.CallScriptConfig;
import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfile;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.StandInSettings;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.localdb.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;

import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What a call says: scripts from ScriptSettingsRecords (record profiles) and from CallScriptConfig resources. */
class CallScriptTest {
    /**
     * The port given to both profiles and to the scripted Sipp phone of the first test.
     */
    private static final int PHONE = 33220;
    private static final Locale SPANISH = new Locale("es");

    private Gateway gateway;
    private GatewayContext context;

    @BeforeEach
    void start() throws Exception {
        StandInSettings.Profile records = Gateway.profile("record", "Voice", 33200, PHONE);
        records.rtpPort = 33210;
        // The record profile speaks Fast and the config profile Slow, so the speed recorded on
        // each voice shows which profile built that call's script.
        records.voiceRate = "Fast";
        StandInSettings.Profile resources = Gateway.profile("config", "VoiceConfig", 33300, PHONE);
        resources.rtpPort = 33310;
        resources.voiceRate = "Slow";
        StandInSettings settings = Gateway.settings(records, resources);
        // Bob speaks Spanish and greta German. Both use phone 1002, and each gets a lowercase
        // login name plus a capitalized first name, which the greetings use.
        for (String[] nameLanguage : new String[][]{{"Bob", "es"}, {"Greta", "de"}}) {
            StandInSettings.UserSettings u = new StandInSettings.UserSettings();
            u.name = nameLanguage[0].toLowerCase();
            u.firstName = nameLanguage[0];
            u.phones.add("1002");
            u.language = nameLanguage[1];
            settings.users.add(u);
        }
        gateway = new Gateway(settings);
        context = gateway.host.getContext();
    }

    @AfterEach
    void stop() {
        gateway.close();
    }

    @Test
    void callsSpeakTheScriptOfTheUsersLanguage() throws Exception {
        RecordingVoices voices = RecordingVoices.install(context, Locale.ENGLISH, SPANISH, Locale.GERMAN);
        try (Sipp phone = Sipp.start("phone_key_then_1.xml", PHONE, 2)) {
            gateway.await("'Voice' status: Good", 60);
            gateway.await("'VoiceConfig' status: Good", 60);
            // Bob goes through the default profile, Voice; greta through VoiceConfig, named on the
            // command. Both alarms are called HighLevel, so the spoken alarm lines differ only in
            // path and language.
            gateway.type("raise bob Site/Tank1 name=HighLevel");
            gateway.type("raise greta Site/Tank2 name=HighLevel profile=VoiceConfig");
            gateway.await("via 'Voice': done", 120);
            gateway.await("via 'VoiceConfig': done", 120);
            assertTrue(phone.passed(30), phone.messages());
        }
        // the record profile: the es ScriptSettingsRecord
        assertEquals(List.of("Hola Bob, esta es una llamada de notificación de alarmas.",
            "Pulse cualquier tecla para escuchar las alarmas.", "La alarma HighLevel en Site/Tank1 está activa.",
            "Pulse 1 para reconocer. Pulse 2 para ignorar. Pulse 3 para repetir. ", "La alarma ha sido reconocida.",
            "Adiós."), voices.said(SPANISH));
        // the config profile: the call-script resource "de" (there is no de record)
        assertEquals(List.of("Hallo Greta, dies ist ein Anruf der Alarmbenachrichtigung.",
            "Drücken Sie eine beliebige Taste, um die Alarme zu hören.", "Alarm HighLevel an Site/Tank2 ist aktiv.",
            "Drücken Sie 1 zum Quittieren. Drücken Sie 2 zum Ignorieren. Drücken Sie 3 zum Wiederholen. ",
            "Der Alarm wurde quittiert.", "Auf Wiederhören."), voices.said(Locale.GERMAN));
        assertEquals(Map.of(SPANISH, TTSSpeed.Fast, Locale.GERMAN, TTSSpeed.Slow), voices.speeds); // profiles' rates
    }

    @Test
    void recordFallbackEditsAndMissingScript() throws Exception {
        AlarmScriptFactory records = recordFactory();
        RecordingVoices.install(context, Locale.ENGLISH); // as MaryTTS: English only
        // With only an English voice, every language, including es and es_ES_TRADNL with Spanish
        // records present, falls back to the English closing.
        for (String language : List.of("en", "en_GB", "es", "es_ES_TRADNL")) {
            assertEquals("Goodbye.", goodbye(build(records, context, language, null)), language);
        }
        RecordingVoices.install(context, Locale.ENGLISH, SPANISH);
        // es_MX has no record of its own and ends on the es record; es_ES_TRADNL likewise drops
        // its variant and country.
        assertEquals("Adiós.", goodbye(build(records, context, "es_MX", null)));
        assertEquals("Adiós.", goodbye(build(records, context, "es_ES_TRADNL", null)));

        // records added, edited and deleted in the internal DB are used by the next script
        PersistenceInterface db = context.getPersistenceInterface();
        // Each build reads the database again, so both the saved closing and the re-saved one
        // appear at once for en_GB.
        ScriptSettingsRecord british = db.createNew(ScriptSettingsRecord.META);
        british.setLocale(Locale.UK);
        british.setString(ScriptSettingsRecord.Closing, "Cheerio.");
        db.save(british);
        assertEquals("Cheerio.", goodbye(build(records, context, "en_GB", null)));
        british.setString(ScriptSettingsRecord.Closing, "Ta-ta.");
        db.save(british);
        assertEquals("Ta-ta.", goodbye(build(records, context, "en_GB", null)));

        // install returns the voices, whose available flag is turned off here. A talker then
        // exists but is unavailable, which gives this message.
        RecordingVoices.install(context, Locale.ENGLISH).available = false;
        assertEquals("Voice is not available, demo may be expired.", error(records, context, "en").getMessage());
        // With only a German voice, an English request finds no voice at all; this factory's
        // message names no locale.
        RecordingVoices.install(context, Locale.GERMAN);
        assertEquals("No compatible voice found", error(records, context, "en").getMessage());
        // After every script record is deleted, even de, which has a voice, fails for lack of a
        // script.
        for (ScriptSettingsRecord r : db.query(new SQuery<>(ScriptSettingsRecord.META))) {
            db.deleteRecord(r);
        }
        assertEquals("Script not found.", error(records, context, "de").getMessage());
    }

    @Test
    void textsAreEvaluatedForTheAlarmsAndTheUser() throws Exception {
        RecordingVoices voices = RecordingVoices.install(context, Locale.ENGLISH);
        // Alice comes from the gateway's base settings; her greeting uses the first name Alice.
        User alice = context.getUserSourceManager().getUser("alice");
        AlarmEvent active = context.getAlarmManager().createEvent("Site/Tank1", "HighLevel", AlarmStateTransition.Active);
        AlarmEvent cleared = context.getAlarmManager().createEvent("Site/Tank2", "HighLevel", AlarmStateTransition.Clear);
        AlarmEvent custom = context.getAlarmManager().createEvent("Site/Tank3", "HighLevel", AlarmStateTransition.Active);
        // A custom message on an event replaces the active-alarm text. Its placeholders are filled
        // from the event: {displayPath} becomes Site/Tank3 and {eventState} becomes Active.
        custom.set(CallProperties.CUSTOM_MESSAGE, "Level at {displayPath} is {eventState}.");

        // Both factories must produce the same English texts: the record factory from the en
        // record, the resource factory from the en call script.
        for (AlarmScriptFactory factory : List.of(recordFactory(), gateway.host.getHook().getAlarmScriptFactory())) {
            Script script = build(factory, context, notification(alice, active), null);
            // say returns the playlist's texts in order, followed by the text of the extra state
            // it is given, here ackconfirm. With one alarm there is no summary line.
            assertEquals(List.of("Hello Alice, this is an alarm notification call.", "Press any key to hear the alarms.",
                "Alarm HighLevel on Site/Tank1 is active.",
                "Press 1 to acknowledge. Press 2 to ignore. Press 3 to repeat. ", "Goodbye.",
                "The alarm has been acknowledged."), voices.say(script, "ackconfirm"));

            NotificationContext two = notification(alice, cleared, custom);
            // Disallowing acknowledgement drops the Press 1 option from every alarm; requiring a
            // PIN replaces the press-any-key prompt with the PIN request.
            two.set(CallProperties.AllowAck, false);
            two.set(CallProperties.RequirePIN, true);
            script = build(factory, context, two, null);
            // With two alarms, a summary line counts them, and each alarm is followed by its own
            // options.
            assertEquals(List.of("Hello Alice, this is an alarm notification call.",
                "Please enter your PIN, followed by the pound key.", "There are 2 alarms.",
                "Alarm HighLevel on Site/Tank2 has cleared.", "Press 2 to ignore. Press 3 to repeat. ",
                "Level at Site/Tank3 is Active.", "Press 2 to ignore. Press 3 to repeat. ", "Goodbye.",
                "Invalid PIN."), voices.say(script, "invalidpin"));
            FeedbackHandler pin = handler(script, 0);
            // The PIN handler accepts each digit and the pound key, then names the next state:
            // 1234 passes, 4321 leads to invalidpin.
            assertEquals("challengepassed", keys(pin, "1234#"));
            assertEquals("invalidpin", keys(pin, "4321#"));
            // Playlist position 3 holds an alarm's option handler, which rejects 1 outright
            // because acknowledging is off.
            FeedbackHandler alarm = handler(script, 3);
            assertFalse(alarm.input('1'), "acknowledging not allowed");
            assertEquals("ignoreconfirm", keys(alarm, "2"));
        }
    }

    @Test
    void defaultScriptsAndTheCreateAction() {
        ConfigurationManager config = context.getConfigurationManager();
        // English is the reference: no other default script may share any of its 13 texts, so a
        // default that copies an English text fails.
        CallScriptConfig english = CallScriptConfig.DefaultScripts.get(Locale.ENGLISH);
        for (Locale l : CallScriptConfig.DefaultScripts.getLocales()) {
            CallScriptConfig defaults = CallScriptConfig.DefaultScripts.get(l);
            // Each default locale already exists as a resource, named by its language tag, equal
            // to the built-in default.
            assertEquals(defaults, config.getResource(CallScriptConfig.META, l.toLanguageTag()).orElseThrow().config());
            assertTrue(l.equals(Locale.ENGLISH) || Collections.disjoint(texts(english), texts(defaults)), l.toString());
        }
        // Japanese has no built-in default script, so asking for one throws.
        assertThrows(IllegalArgumentException.class, () -> CallScriptConfig.DefaultScripts.get(Locale.JAPANESE));

        // A well-formed tag without a default of its own can still be created; en-GB here stores
        // the English texts.
        config.createResource(CallScriptConfig.META, "en-GB", english);
        assertEquals(english, config.getResource(CallScriptConfig.META, "en-GB").orElseThrow().config());
        // An empty name and a malformed tag are both refused, and the message quotes the name.
        for (String name : List.of("", "xx-nonsense")) {
            assertEquals("Cannot create Call Script for the given illegal locale names: \"" + name + "\"",
                assertThrows(IllegalArgumentException.class,
                    () -> config.createResource(CallScriptConfig.META, name, english)).getMessage());
        }
    }

    @Test
    void migrationTurnsRecordsIntoConfigJsonAndBack() throws Exception {
        PersistenceInterface db = context.getPersistenceInterface(); // holds the default records: en, es, fr, it
        ScriptSettingsRecord british = db.createNew(ScriptSettingsRecord.META);
        british.setLocale(Locale.UK);
        british.setString(ScriptSettingsRecord.Greeting, "Good day {firstname}.");
        british.setString(ScriptSettingsRecord.Summary, null);
        db.save(british);
        for (Locale nynorsk : List.of(new Locale("no", "NO", "NY"), new Locale("nn", "NO"))) { // both "nn-NO"
            // Both records keep their default texts. Whichever migrates second hits the taken name
            // nn-NO and is skipped, which gives the single log message asserted below.
            ScriptSettingsRecord r = db.createNew(ScriptSettingsRecord.META);
            r.setLocale(nynorsk);
            db.save(r);
        }

        // A new configuration manager, with only the call-script type registered, receives the
        // migrated resources, apart from the running gateway's own.
        ConfigurationManager migrated = new ConfigurationManager();
        migrated.registerResourceType(CallScriptConfig.META);
        // The hook's first record migration strategy reads the script records from the internal
        // database.
        MigrationContext migration = migrated.migrate(gateway.host.getHook().getRecordMigrationStrategies().get(0), db);
        List<Resource> resources = migrated.getResources(CallScriptConfig.RESOURCE_TYPE);
        // Six resources: the four defaults, en-GB and one nn-NO. Names are language tags, so the
        // en_GB record becomes en-GB.
        assertEquals(List.of("en", "en-GB", "es", "fr", "it", "nn-NO"),
            resources.stream().map(r -> r.getResourcePath().getName()).toList());
        assertEquals(1, migration.getLog().getMessages().size());
        assertTrue(migration.getLog().getMessages().get(0).startsWith(
            "Skipping ScriptSettingsRecord with duplicate locale: locale="), migration.getLog().getMessages().toString());
        // The JSON of en-GB, the second resource, has all 13 texts as keys, summary included even
        // though it was set to null.
        assertEquals(Set.of("greeting", "challenge", "nonChallenge", "invalidPin", "summary", "activeMessage",
                "clearMessage", "option1", "ackConf", "option2", "ignoreConf", "option3", "closing"),
            JsonParser.parseString(resources.get(1).getData("config.json")).getAsJsonObject().keySet());

        // The four default records migrate to configs equal to the built-in defaults.
        for (Locale l : List.of(Locale.ENGLISH, SPANISH, Locale.FRENCH, Locale.ITALIAN)) { // default records' texts
            assertEquals(CallScriptConfig.DefaultScripts.get(l),
                migrated.getResource(CallScriptConfig.META, l.toLanguageTag()).orElseThrow().config());
        }
        CallScriptConfig back = migrated.getResource(CallScriptConfig.META, "en-GB").orElseThrow().config();
        // The custom greeting and the null summary survive the round trip, and the closing left
        // untouched on the record reads Goodbye.
        assertEquals(Arrays.asList("Good day {firstname}.", null, "Goodbye."),
            Arrays.asList(back.getGreeting(), back.getSummary(), back.getClosing()));
    }

    @Test
    void resourceFactoryFallbackAndErrors(@TempDir File dir) throws Exception {
        AlarmScriptFactory factory = gateway.host.getHook().getAlarmScriptFactory();
        RecordingVoices voices = RecordingVoices.install(context, Locale.ENGLISH, Locale.GERMAN);
        // de_AT has no script of its own and falls back to de, which has a German voice; the Fast
        // speed passed in lands on that voice.
        Script script = build(factory, context, "de_AT", TTSSpeed.Fast);
        assertInstanceOf(SettingsBasedScript.class, script);
        assertEquals("Auf Wiederhören.", goodbye(script));
        assertEquals(TTSSpeed.Fast, voices.speeds.get(Locale.GERMAN));
        // An es script exists, but with no Spanish voice the walk goes on to English.
        assertEquals("Goodbye.", goodbye(build(factory, context, "es", null))); // no Spanish voice
        // ja_JP_JP walks to ja-JP, then ja, then en; only en has both a script and a voice.
        assertEquals("Goodbye.", goodbye(build(factory, context, "ja_JP_JP", null))); // nothing Japanese
        // zz is a well-formed code but not an ISO language.
        assertEquals("Could not find compatible locale for language code 'zz'",
            assertInstanceOf(NoCompatibleLocaleException.class, error(factory, context, "zz")).getMessage());
        // The space makes "no language" fail to parse as a locale, which is reported the same way
        // as an unknown code.
        assertInstanceOf(NoCompatibleLocaleException.class, error(factory, context, "no language"));
        // With the voices unavailable, de finds a script and a talker at every step, so the
        // English end of the walk reports unavailability, not a missing voice.
        voices.available = false;
        assertInstanceOf(VoiceUnavailableException.class, error(factory, context, "de"));

        // A Japanese script with only its closing set, which is all that goodbye reads.
        context.getConfigurationManager().createResource(CallScriptConfig.META, "ja-JP", new CallScriptConfig(null,
            null, null, null, null, null, null, null, null, null, null, null, "Sayonara."));
        RecordingVoices.install(context, Locale.ENGLISH, Locale.JAPANESE);
        assertEquals("Sayonara.", goodbye(build(factory, context, "ja_JP_JP", null))); // variant -> country
        // With only a Japanese voice, fr and its English fallback both have scripts but no voice,
        // and the message names the requested locale.
        RecordingVoices.install(context, Locale.JAPANESE);
        assertEquals("No compatible voice found for locale 'fr'",
            assertInstanceOf(NoCompatibleVoiceException.class, error(factory, context, "fr")).getMessage());

        // A gateway context over an empty temporary directory has no call-script resources at all.
        // The hook's factory still works on it, because the context is passed on every build.
        GatewayContext bare = new GatewayContext(dir, ActivityLevel.Active); // no call-script resources
        bare.getConfigurationManager().registerResourceType(CallScriptConfig.META);
        bare.getModuleServicesManager().registerService(TTSEngineManager.class, new TTSEngineManager());
        RecordingVoices.install(bare, Locale.FRENCH);
        // fr-CA, fr and en all lack a script, so the script error is thrown even though a French
        // voice exists.
        assertEquals("No compatible script found for locale 'fr-CA'",
            assertInstanceOf(NoCompatibleScriptException.class, error(factory, bare, "fr_CA")).getMessage());
    }

    /** The record profile's own script factory (SipNotificationProfile.TtsScriptFactory). */
    private AlarmScriptFactory recordFactory() throws Exception {
        // The factory is read through reflection from a private field, so this test depends on the
        // field keeping the name scriptFactory.
        Field f = SipNotificationProfile.class.getDeclaredField("scriptFactory");
        f.setAccessible(true);
        return (AlarmScriptFactory) f.get(gateway.host.getNotificationManager().getProfile("Voice"));
    }

    private static Script build(AlarmScriptFactory factory, GatewayContext on, NotificationContext notification,
                                TTSSpeed speed) throws NoCompatibleScriptOrVoiceException {
        // Every build uses profile Voice and audit profile Audit, whatever the factory or context.
        return factory.buildScript(on, notification, notification.getUser(), "Voice", "Audit", speed);
    }

    private Script build(AlarmScriptFactory factory, GatewayContext on, String language, TTSSpeed speed)
        throws NoCompatibleScriptOrVoiceException {
        // A fresh user, dana, whose only setting is the language under test.
        User user = new User("default", "dana");
        user.set(User.Language, language);
        // The alarm is always created on the test gateway's context, even when the script is built
        // against another context such as bare.
        return build(factory, on, notification(user,
            context.getAlarmManager().createEvent("Site/Tank1", "HighLevel", AlarmStateTransition.Active)), speed);
    }

    private NoCompatibleScriptOrVoiceException error(AlarmScriptFactory factory, GatewayContext on, String language) {
        // Any subtype is accepted here; the callers check the exact type and message.
        return assertThrows(NoCompatibleScriptOrVoiceException.class, () -> build(factory, on, language, null));
    }

    private static String goodbye(Script script) {
        // Jumps straight to the goodbye state and reads that phrase's text as a TtsPhrase, which
        // is the script's closing.
        return ((TtsPhrase) script.transitionTo("goodbye")).getStringValue();
    }

    /** A notification as the alarm pipeline makes it (its outcome is not asked for). */
    private static NotificationContext notification(User user, AlarmEvent... events) {
        return new NotificationContext(List.of(events), user, Set.of(), null);
    }

    private static FeedbackHandler handler(Script script, int playlistPosition) {
        // Moves the script to the state at that playlist position and returns the key handler of
        // that phrase.
        return ((AbstractPhrase) script.transitionTo(script.getPlaylist().get(playlistPosition))).getFeedbackHandler();
    }

    private static String keys(FeedbackHandler handler, String digits) {
        for (char c : digits.toCharArray()) {
            // Every key must be accepted, so a rejected key fails the test before output is read.
            assertTrue(handler.input(c));
        }
        return handler.output();
    }

    private static List<String> texts(CallScriptConfig c) {
        // The 13 texts in the order of CallScriptConfig's getters; they match the keys of the
        // migrated config.json.
        return Arrays.asList(c.getGreeting(), c.getChallenge(), c.getNonChallenge(), c.getInvalidPin(),
            c.getSummary(), c.getActiveMessage(), c.getClearMessage(), c.getOption1(), c.getAckConf(), c.getOption2(),
            c.getIgnoreConf(), c.getOption3(), c.getClosing());
    }
}
