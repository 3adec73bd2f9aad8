/*
 * Assembles a voice notification script from spoken phrases: a greeting, a PIN challenge, one
 * phrase group per alarm event and a goodbye, followed by confirmation and invalid-PIN phrases
 * that feedback handlers and jumps reach by id. buildFor is the only way to obtain an instance and
 * calls the build helpers one after another. Keypad input goes to a SeriesMatchHandler during the
 * challenge and to an AlarmFeedbackHandler during each alarm group. Each handler's output names
 * the phrase id or marker to move to next. Alarm text passes through the localized expression
 * parser, which can fall back to the raw text or a fixed apology.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.content.PhraseId;
import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;
import com.garvozo.alarming.notification.sip.content.feedback.SeriesMatchHandler;
import com.garvozo.alarming.notification.sip.content.phrases.AbstractPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.EmptyPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.JumpPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.Phrase;
import com.garvozo.alarming.notification.sip.content.phrases.PhraseGroup;
import com.garvozo.alarming.notification.sip.content.phrases.TtsPhrase;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.FallbackPropertyResolver;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.expressions.AlarmEventCollectionExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.FormattedExpressionParseContext;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogManager;

public class TestScript extends Script {

    // Some phrase ids.
    private static final String ACK_CONF_ID = "ackconfirm";
    /**
     * These ids are shared between the phrases that carry them and the handlers and jumps that
     * name them as targets.
     */
    private static final String IGNORE_CONF_ID = "ignoreconfirm";
    private static final String INVALID_PIN = "invalidpin";
    private static final String CHALLENGE = "challenge";
    private static final String CHALLENGE_PASSED = "challengepassed";
    private static final String GOODBYE = "goodbye";

    /**
     * A single parser for each script, which evaluate reuses for every alarm message.
     */
    private final StringParser parser = StringParser.newStandardParser_Localized();

    /**
     * Private, so instances come only from buildFor.
     */
    private TestScript() {
    }

    /**
     * Reads the alarm events once. The count is announced only for two or more events; for
     * example, three events give "There are 3 events."
     */
    public static Script buildFor(NotificationContext context) {
        TestScript ret = new TestScript();
        List<AlarmEvent> evts = context.getAlarmEvents();
        ret.tts("Hello, this is an Ignition alarm notification.");
        ret.buildChallenge("Please enter your pin number, followed by the pound sign.");

        // We put an empty phrase between the challenge and the alarms so that we can jump to it in order to bypass
        // the challenge.
        ret.addPhrase(new EmptyPhrase(CHALLENGE_PASSED));

        if (evts.size() > 1) {
            ret.tts(String.format("There are %d events.", evts.size()));
        }

        for (AlarmEvent e : evts) {
            ret.buildAlarmPhraseGroup(context, e);
        }
        // Goodbye is added with flag true. The three phrases that follow are added with false, and
        // handlers or jumps reach all four by their ids.
        ret.addPhrase(new TtsPhrase(GOODBYE, "Thank you, good bye."), true);
        ret.addPhrase(new TtsPhrase(ACK_CONF_ID, "The alarm has been acknowledged."), false);
        ret.addPhrase(new TtsPhrase(IGNORE_CONF_ID, "The alarm will be ignored."), false);
        ret.addPhrase(new TtsPhrase(INVALID_PIN, "Invalid pin."), false);
        return ret;
    }

    /**
     * Adds a spoken phrase with flag true, using an id generated by ttsp.
     */
    protected void tts(String value) {
        addPhrase(ttsp(value), true);
    }

    /**
     * Gives the phrase an id from PhraseId.randomId("tts"), suited to phrases that nothing jumps
     * to by name.
     */
    protected Phrase ttsp(String value) {
        return new TtsPhrase(PhraseId.randomId("tts"), value);
    }

    /**
     * The challenge phrase allows feedback time 5. Its SeriesMatchHandler is given "0000", with
     * CHALLENGE_PASSED and INVALID_PIN as the two targets it can name.
     */
    protected void buildChallenge(String message) {
        // TODO generate random challenge, evaluate message.
        addPhrase(new TtsPhrase(CHALLENGE, message, new SeriesMatchHandler("0000", CHALLENGE_PASSED, INVALID_PIN))
                .setFeedbackTimeAllowance(5), true);
        // jump to goodbye phrase after 3 fails.
        addPhrase(new JumpPhrase("challengejump", CHALLENGE, 3, GOODBYE), true);
        addPhrase(new EmptyPhrase(CHALLENGE_PASSED), true);
    }

    /**
     * One handler instance is set on the alarm phrase, the options phrase and the group, so a
     * digit pressed anywhere in the group is interpreted the same way.
     */
    protected void buildAlarmPhraseGroup(NotificationContext context, AlarmEvent e) {
        String message = "Test message.";

        // The message text is evaluated against this single event before it is spoken.
        AbstractPhrase alm = new TtsPhrase(PhraseId.randomId("tts"), evaluate(message, e));
        AbstractPhrase options = alarmOptionPhrase()
                .setFeedbackTimeAllowance(5);
        FeedbackHandler handler = new AlarmFeedbackHandler(e, alm.getId());
        alm.setFeedbackHandler(handler);
        options.setFeedbackHandler(handler);

        // If we get no response from the options, jump back a couple spots, enumerate the options again
        // and then bail if we still have no response.
        Phrase optionRepeat = new JumpPhrase(PhraseId.randomId("optionrepeat"), "_previous_", 2, "_next_");

        Phrase grp = PhraseGroup.of(alm, options, optionRepeat).setFeedbackHandler(handler);
        addPhrase(grp, true);
    }


    protected AbstractPhrase alarmOptionPhrase() {
        return new TtsPhrase(PhraseId.randomId("tts"), "Press 1 to acknowledge. Press 2 to ignore. Press 3 to repeat.");
    }

    /**
     * Builds a parse context over just this event. If the result quality is not good, the raw
     * expression string is returned unchanged. If parsing or execution throws an Exception, the
     * error is logged and a fixed apology is returned, so a bad expression does not stop the
     * script from being built.
     */
    private String evaluate(String expressionString, AlarmEvent alarmEvent) {
        ExpressionParseContext parseContext = new FormattedExpressionParseContext(
                new AlarmEventCollectionExpressionParseContext(new FallbackPropertyResolver(), Collections.singletonList(alarmEvent))
        );
        String evaluated = expressionString;

        try {
            QualifiedValue value = parser.parse(expressionString, parseContext).execute();
            if (value.getQuality().isGood()) {
                evaluated = TypeUtilities.toString(value.getValue());
            }
        } catch (Exception e) {
            LogManager.getLogger(getClass()).error(String.format("Error parsing expression \"%s\".", expressionString), e);
            evaluated = "I'm sorry, and internal error has occured.";
        }

        return evaluated;
    }

    /**
     * Maps keypad digits for one alarm group: 1 leads to the acknowledge confirmation, 2 to the
     * ignore confirmation and 3 to the _repeat_group_ marker.
     */
    public static class AlarmFeedbackHandler implements FeedbackHandler {

        /**
         * Stays null until an accepted digit arrives, so output returns null before then.
         */
        String transition = null;
        AlarmEvent event;
        String almId;

        public AlarmFeedbackHandler(AlarmEvent event, String almId) {
            this.event = event;
            this.almId = almId;
        }

        /**
         * Returns true only for 1, 2 or 3. Any other digit returns false and leaves the previous
         * transition in place; for example, 1 then 5 still yields ackconfirm.
         */
        @Override
        public boolean input(char digit) {
            boolean ret = false;
            if (digit == '1') {
                ret = true;
                transition = ACK_CONF_ID;
            } else if (digit == '2') {
                ret = true;
                transition = IGNORE_CONF_ID;
            } else if (digit == '3') {
                ret = true;
                transition = "_repeat_group_";
            }

            return ret;
        }

        /**
         * Reports the target chosen by the most recent accepted digit.
         */
        @Override
        public String output() {
            return transition;
        }
    }
}
