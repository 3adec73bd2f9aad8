/*
 * Checks the SIP module's JSON status routes, its status and profile web pages, and its Wicket
 * config forms while one call is in progress and a second waits in the queue. A gateway and a sipp
 * phone are created once for the whole class; the setup raises two alarms on the 'Voice' profile
 * and polls the profiles route until the first call reports the state Talking. Tests read that
 * live state over plain HTTP through get, or render pages in a fresh WicketTester bound to the
 * gateway's context and locate components with find, editor and path. Methods without @Order get
 * JUnit's middle default, so the settings save, ordered Integer.MAX_VALUE, runs after all of them;
 * it restarts the profile and ends the call. @AfterAll closes the gateway and then requires the
 * phone's sipp process to have exited with code 0.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.call.CallManager;
import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfile;
import com.garvozo.alarming.notification.sip.profile.SipNotificationSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.web.ScriptManagementPage;
import com.garvozo.alarming.notification.sip.profile.web.VoiceSelectionEditor;
import com.garvozo.ignition.gateway.StandInSettings;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.AbstractEditor;
import com.garvozo.ignition.gateway.web.pages.ConfigPage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The web side during a live call with a queue behind it: routes, status tabs, config profiles, record profiles. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatusAndConfigPagesTest {
    /**
     * Fixed local ports: HTTP is where get sends its requests, and PHONE is the port both profiles
     * dial; Sipp also takes PHONE + 2 as its media port.
     */
    private static final int HTTP = 34080;
    private static final int PHONE = 34070;

    /**
     * Shared by every test of the class, so changes the config tests persist (a German script, new
     * profile settings) remain visible to tests that run after them.
     */
    private static Gateway gateway;
    private static Sipp phone;

    @BeforeAll
    static void liveCallWithAQueue() throws Exception {
        // Two profiles, 'Voice' created with 'record' and 'VoiceConfig' created with 'config', on
        // SIP ports 34060 and 34062; the status test expects 'Voice' at index 0 of the profiles
        // route.
        StandInSettings s = Gateway.settings(Gateway.profile("record", "Voice", 34060, PHONE),
            Gateway.profile("config", "VoiceConfig", 34062, PHONE));
        s.httpPort = HTTP;
        gateway = new Gateway(s);
        // The phone is started before any alarm is raised, so sipp is already listening when the
        // first call reaches it.
        phone = Sipp.start("phone_holds.xml", PHONE);
        // Two alarms on one profile: the first becomes the current call and the second has to wait
        // in the queue, which both status tests check.
        gateway.type("raise alice Site/Tank1 profile=Voice");
        gateway.type("raise alice Site/Tank2 profile=Voice");
        // Polls every 200 ms for up to 60 s. The has check comes first and short-circuits, because
        // current() calls getJSONObject, which throws when 'current' is absent; the state check is
        // needed because a current call need not be Talking yet.
        long end = System.currentTimeMillis() + 60_000;
        while (!profiles().getJSONObject(0).getJSONObject("calls").has("current")
            || !"Talking".equals(current().getString("state"))) {
            assertTrue(System.currentTimeMillis() < end, "no call in progress");
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void hangUp() throws Exception {
        // Order matters: the gateway is closed first, then sipp gets up to 30 s to finish its
        // scenario with exit code 0.
        gateway.close();
        assertTrue(phone.passed(30), "the phone was not hung up");
    }

    @Test
    void statusRoutesListVoicesProfilesCallsAndTheQueue() throws Exception {
        JSONArray voices = new JSONObject(get("/data/sip/status/voices")).getJSONArray("voices");
        assertEquals("MaryTTS", voices.getJSONObject(0).getString("name"));
        assertEquals("en", voices.getJSONObject(0).getString("locale"));

        JSONObject voice = profiles().getJSONObject(0);
        assertEquals("Voice", voice.getString("name"));
        assertEquals("Good", voice.getJSONObject("status").getString("label"));
        JSONObject current = current();
        assertEquals("alice", current.getString("contact"));
        assertEquals("1001", current.getString("number"));
        // A call in progress carries a real start time, whereas a queued call holds the text
        // 'Waiting to call...' in the same starttime field.
        assertFalse(current.getString("starttime").startsWith("Waiting"));
        assertEquals("Site/Tank1", current.getString("desc"));
        JSONObject queued = voice.getJSONObject("calls").getJSONArray("queue").getJSONObject(0);
        assertEquals("Waiting to call...", queued.getString("starttime"));
        assertEquals("Site/Tank2", queued.getString("desc"));

        JSONObject details = new JSONObject(get("/data/sip/status/profile/Voice")).getJSONObject("profileDetails");
        assertEquals("Talking", details.getJSONObject("calls").getJSONObject("current").getString("state"));
        // An unknown profile name still answers 200, since get asserts that, but the body has no
        // profileDetails key.
        assertFalse(new JSONObject(get("/data/sip/status/profile/Nobody")).has("profileDetails"));
    }

    @Test
    void statusTabsShowTheCallAndTheQueue() throws Exception {
        // The status page only links sip.js, and that script fetches the profiles route, so both
        // are checked as text; the sip-queue panel's HTML must itself contain the current call's
        // number, its state and the queued alarm.
        assertTrue(get("/web/status/sip").contains("/res/sip/js/sip.js"));
        assertTrue(get("/res/sip/js/sip.js").contains("/status/profiles"));
        String queuePanel = get("/web/status/sip-queue");
        assertTrue(queuePanel.contains("1001") && queuePanel.contains("Talking"), queuePanel);
        assertTrue(queuePanel.contains("Site/Tank2"), queuePanel);
    }

    @Test
    void viewDetailsOfAConfigProfileLoadsItsComponent() throws Exception {
        assertTrue(get("/web/profiles").contains("View Details"));
        // action/0 is the first action of the VoiceConfig profile, the 'View Details' link listed
        // on /web/profiles; its page loads a script that queries the single-profile status route.
        String details = get("/web/profiles/VoiceConfig/action/0");
        assertTrue(details.contains("/res/sip/js/web-ui/voice-notification.js") && details.contains("VoiceNotificationDetails"));
        assertTrue(get("/res/sip/js/web-ui/voice-notification.js").contains("/status/profile/"));
    }

    @Test
    void manageScriptsEditsAddsAndRefusesADefinedLanguage() {
        WicketTester tester = tester();
        tester.startPage(ConfigPage.class);
        // The link is located by its body text rather than by a fixed component path; find stops
        // at the first match.
        tester.clickLink(find(tester, AbstractLink.class, l -> l.getBody() != null
            && "Manage Scripts".equals(l.getBody().getObject())).getPageRelativePath());
        tester.assertComponent("configPanel", ScriptManagementPage.class);
        String table = tester.getLastResponseAsString();
        assertTrue(table.contains("Spanish") && table.contains("General"), table);
        // split returns one more piece than there are matches, so a page containing ">Delete<"
        // twice splits into 3 pieces and gives 2; 3 are expected here.
        assertEquals(3, table.split(">Delete<").length - 1, "every language but English can be deleted");

        tester.clickLink("configPanel:new");
        FormTester form = tester.newFormTester(find(tester, Form.class, f -> true).getPageRelativePath());
        // Locale is a drop-down, so select needs the option's index, which choiceIndex looks up;
        // 'en' already has a script, so validation must refuse it.
        form.select(path(tester, ScriptSettingsRecord.Locale), choiceIndex(tester, ScriptSettingsRecord.Locale, "en"));
        form.submit();
        tester.assertErrorMessages("A script is already defined for this language.");

        // A FormTester can submit only once, so a new one is created before each submit.
        form = tester.newFormTester(find(tester, Form.class, f -> true).getPageRelativePath());
        form.select(path(tester, ScriptSettingsRecord.Locale), choiceIndex(tester, ScriptSettingsRecord.Locale, "de"));
        form.setValue(path(tester, ScriptSettingsRecord.Greeting), "Guten Tag.");
        form.submit();
        // The record is read back from the persistence layer, which shows the submit saved it and
        // did not merely pass validation.
        ScriptSettingsRecord german = gateway.host.getContext().getPersistenceInterface().queryOne(
            new SQuery<>(ScriptSettingsRecord.META).eq(ScriptSettingsRecord.Locale, "de"));
        assertEquals("Guten Tag.", german.getString(ScriptSettingsRecord.Greeting));
    }

    /** Last: saving the settings restarts the profile, which ends the live call. */
    @Test
    @Order(Integer.MAX_VALUE)
    void profileSettingsFormEditorsProxyValidationAndSaveRestartsTheProfile() throws Exception {
        System.setProperty(SipNotificationSettingsRecord.ENV_LOCAL_BIND, "127.0.0.9");
        try {
            WicketTester tester = tester();
            tester.startPage(ConfigPage.class);
            tester.clickLink(find(tester, AbstractLink.class, l -> l.getBody() != null
                && "Edit".equals(l.getBody().getObject())).getPageRelativePath());
            tester.assertComponent("configPanel", RecordEditForm.class);
            assertEquals("PasswordEditor", editor(tester, SipNotificationSettingsRecord.Password).getClass().getSimpleName());
            FormComponent<?> local = (FormComponent<?>) editor(tester, SipNotificationSettingsRecord.LocalAddress)
                .get("editor");
            assertFalse(local.isEnabledInHierarchy());
            assertEquals("127.0.0.9", local.getValue());

            FormTester form = tester.newFormTester(find(tester, Form.class, f -> true).getPageRelativePath());
            // A value that is not a SIP URI must be refused with exactly this error text.
            form.setValue(path(tester, SipNotificationSettingsRecord.OutboundProxy), "not a proxy");
            form.submit();
            tester.assertErrorMessages("The outbound proxy is not a valid SIP URI, e.g. sip:proxy.example.com:5060.");

            // The instance captured before the valid save lets the test prove the save replaced
            // it: a different object afterwards, the old one's call manager cleared, and the new
            // one built with the new timeout.
            SipNotificationProfile before = (SipNotificationProfile) gateway.host.getNotificationManager().getProfile("Voice");
            form = tester.newFormTester(find(tester, Form.class, f -> true).getPageRelativePath());
            // The proxy is emptied so the earlier invalid value is not submitted again. The
            // timeout is entered in seconds and read back in milliseconds: 20 becomes 20_000.
            form.setValue(path(tester, SipNotificationSettingsRecord.OutboundProxy), "");
            form.setValue(path(tester, SipNotificationSettingsRecord.AnswerTimeout), "20");
            form.submit();
            tester.assertNoErrorMessage();
            SipNotificationProfile after = (SipNotificationProfile) gateway.host.getNotificationManager().getProfile("Voice");
            assertNotSame(before, after);
            assertNull(before.getCallManager(), "the old profile was not shut down");
            // maxAnswerTimeoutMS is private to CallManager and is read by reflection, so renaming
            // that field breaks this test at run time, not at compile time.
            Field answerTimeout = CallManager.class.getDeclaredField("maxAnswerTimeoutMS");
            answerTimeout.setAccessible(true);
            assertEquals(20_000, answerTimeout.getInt(after.getCallManager()));
            gateway.await("[host] profile 'Voice' created and started again", 5);
        } finally {
            System.clearProperty(SipNotificationSettingsRecord.ENV_LOCAL_BIND);
        }

        // A fresh tester renders the voice editor alone for the stored English script, and the
        // option text must combine the voice name with the language.
        WicketTester tester = tester();
        ScriptSettingsRecord english = gateway.host.getContext().getPersistenceInterface().queryOne(
            new SQuery<>(ScriptSettingsRecord.META).eq(ScriptSettingsRecord.Locale, "en"));
        tester.startComponentInPage(new VoiceSelectionEditor("voice", ScriptSettingsRecord.Voice.getFormMeta(),
            RecordEditMode.EDIT, english));
        assertTrue(tester.getLastResponseAsString().contains("MaryTTS - English"));
    }

    /**
     * Each call creates a new WicketTester with its own application over the running gateway's
     * context, so tests do not share a Wicket session or page state.
     */
    private static WicketTester tester() {
        return new WicketTester(new IgnitionWebApp(gateway.host.getContext()));
    }

    private static JSONArray profiles() throws IOException {
        return new JSONObject(get("/data/sip/status/profiles")).getJSONArray("profiles");
    }

    private static JSONObject current() throws IOException {
        return profiles().getJSONObject(0).getJSONObject("calls").getJSONObject("current");
    }

    /**
     * Any status other than 200 fails the test with the path as the message; the body is decoded
     * as UTF-8.
     */
    private static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP + path).openConnection();
        assertEquals(200, c.getResponseCode(), path);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Visits the components of the given type in the last rendered page and stops at the first one
     * the predicate accepts. visitChildren returns that component, or null when none matched, and
     * the assertion turns null into a failure naming the type.
     */
    private static <C extends Component> C find(WicketTester tester, Class<C> type, Predicate<C> which) {
        C found = tester.getLastRenderedPage().visitChildren(type, (C c, org.apache.wicket.util.visit.IVisit<C> visit) -> {
            if (which.test(c)) {
                visit.stop(c);
            }
        });
        assertNotNull(found, type.getSimpleName());
        return found;
    }

    private static AbstractEditor editor(WicketTester tester, SFieldMeta field) {
        // Editors are matched by identity of their field metadata, so the SFieldMeta constant from
        // the record class has to be passed in.
        return find(tester, AbstractEditor.class, e -> e.getFormMeta().getField() == field);
    }

    /** The form-relative path of the field's form component. */
    private static String path(WicketTester tester, SFieldMeta field) {
        // FormTester expects paths relative to the form. The form's page path plus the ':' after
        // it is cut from the component's page path, e.g. 'configPanel:form:x:editor' minus
        // 'configPanel:form:' leaves 'x:editor'.
        MarkupContainer form = find(tester, Form.class, f -> true);
        FormComponent<?> c = (FormComponent<?>) editor(tester, field).get("editor");
        return c.getPageRelativePath().substring(form.getPageRelativePath().length() + 1);
    }

    /**
     * FormTester.select takes an index, so this returns the position of the choice whose toString
     * equals the locale; a locale that is not offered fails the test instead of selecting some
     * other option.
     */
    private static int choiceIndex(WicketTester tester, SFieldMeta field, String locale) {
        List<?> choices = ((org.apache.wicket.markup.html.form.DropDownChoice<?>) editor(tester, field).get("editor"))
            .getChoices();
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).toString().equals(locale)) {
                return i;
            }
        }
        throw new AssertionError("no choice " + locale);
    }
}
