/*
 * Builds the spoken script for an alarm notification phone call from configured text settings,
 * adding phrases in call order: an intro with an optional greeting and PIN or non-PIN challenge,
 * an optional summary, one phrase or phrase group per alarm event, then the closing and
 * confirmation phrases. The two constructors take a ScriptSettingsRecord or a CallScriptConfig and
 * follow the same steps. Keypad input is routed by feedback handlers whose outputs name phrase ids
 * defined here. AlarmFeedbackHandler acknowledges or ignores one event, and AuditPhrase and
 * attemptAudit write audit records attributed to currentUser.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.content.PhraseId;
import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.feedback.DigitMapHandler;
import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;
import com.garvozo.alarming.notification.sip.content.feedback.SeriesMatchHandler;
import com.garvozo.alarming.notification.sip.content.phrases.AbstractActionPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.AbstractPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.JumpPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.Phrase;
import com.garvozo.alarming.notification.sip.content.phrases.PhraseGroup;
import com.garvozo.alarming.notification.sip.content.phrases.TtsPhrase;
import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.alarming.notification.sip.profile.CallScriptConfig;
import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.UserProperties;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.CompositePropertySet;
import com.garvozo.ignition.common.config.FallbackPropertyResolver;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.expressions.AlarmEventCollectionExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.FormattedExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.LocaleAwareMessageParseContext;
import com.garvozo.ignition.gateway.expressions.PropertyBasedExpressionParseContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class SettingsBasedScript extends Script {
	
	/**
	 * Phrase ids that handlers and jump phrases use as transition targets, so each one must match
	 * the id given when its phrase is created.
	 */
	private static final String GREETING = "greeting";
	private static final String GOODBYE = "goodbye";
	private static final String ACK_CONF_ID = "ackconfirm";
	private static final String IGNORE_CONF_ID = "ignoreconfirm";
	private static final String INVALID_PIN = "invalidpin";
	private static final String CHALLENGE = "challenge";
	private static final String CHALLENGE_PASSED = "challengepassed";
	
	/**
	 * A single parser per script, shared by every expression evaluation.
	 */
	private final StringParser parser = StringParser.newStandardParser_Localized();
	private GatewayContext gwContext;
	private NotificationContext context;
	/**
	 * Used for the expected PIN, as the acknowledging user and as the audit actor; setCurrentUser
	 * can replace it after construction.
	 */
	private User currentUser;
	private String profileName;
	private String auditProfile;
	private TTSTalker talker;
	private Locale scriptLocale;
	
	public SettingsBasedScript(GatewayContext gwContext, ScriptSettingsRecord settings, TTSTalker talker,
			NotificationContext context, User user, String profileName, String auditProfile) {
		this.gwContext = gwContext;
		this.context = context;
		this.currentUser = user;
		this.profileName = profileName;
		this.auditProfile = auditProfile;
		this.scriptLocale = settings.getLocale();
		this.talker = talker;
		// The fields are assigned first, but the script is unusable without a TTS engine, so
		// construction fails before any phrase is built.
		if (talker == null) {
			throw new RuntimeException(String.format(
				"No TTS engine is available to support the specified voice, '%s'", 
				settings.getPreferredVoice()));
		}
		List<AlarmEvent> evts = context.getAlarmEvents();
		// With no event list the script gets no phrases at all, not even the intro or goodbye.
		if (evts == null) {
			return;
		}
		
		buildIntro(context, user, settings);
		// The summary is a format pattern filled with the event count, spoken only for two or more
		// events; for example "You have %d alarms" with 3 events becomes "You have 3 alarms".
		if (evts.size() > 1 && !settings.isEmpty(ScriptSettingsRecord.Summary)) {
			addPhrase(ttsp(String.format(settings.getString(ScriptSettingsRecord.Summary), evts.size())), true);
		}
		String option1 = settings.getString(ScriptSettingsRecord.Option1);
		String option2 = settings.getString(ScriptSettingsRecord.Option2);
		String option3 = settings.getString(ScriptSettingsRecord.Option3);
		String activeMessage = settings.getString(ScriptSettingsRecord.ActiveMessage);
		String clearMessage = settings.getString(ScriptSettingsRecord.ClearMessage);
		// When acknowledgement is not allowed the ack option is passed as null, which both drops
		// it from the spoken options and disables digit 1 in that event's handler.
		boolean allowAck = context.getNonNull(CallProperties.AllowAck, false);
		for (AlarmEvent e : evts) {
			buildAlarmPhraseGroup(e, allowAck ? option1 : null, option2, option3, activeMessage, clearMessage);
		}
		addPhrase(ttsp(GOODBYE, settings.getString(ScriptSettingsRecord.Closing)), true);
		addPhrase(ttsp(ACK_CONF_ID, settings.getString(ScriptSettingsRecord.AckConf)));
		addPhrase(ttsp(IGNORE_CONF_ID, settings.getString(ScriptSettingsRecord.IgnoreConf)));
		TtsPhrase p = ttsp(INVALID_PIN, settings.getString(ScriptSettingsRecord.InvalidPin));
		if (p != null) {
			// After the invalid-PIN message the phrase continues to the "_previous_" target
			// instead of its normal successor; ttsp returns null for a blank message, so then no
			// phrase is added.
			p.setDefaultNext("_previous_");
			addPhrase(p);
		}
	}
	
	/**
	 * Same build sequence as the ScriptSettingsRecord constructor, reading each text from the
	 * CallScriptConfig getters.
	 */
	public SettingsBasedScript(GatewayContext gwContext, Locale scriptLocale, CallScriptConfig settings, TTSTalker talker, NotificationContext context, User user, String profileName, String auditProfile) {
		this.gwContext = gwContext;
		this.currentUser = user;
		this.profileName = profileName;
		this.auditProfile = auditProfile;
		this.scriptLocale = scriptLocale;
		this.talker = talker;

		if (talker == null) {
			throw new IllegalStateException("No TTS engine is available to support the specified locale, '%s'".formatted(scriptLocale));
		}

		List<AlarmEvent> evts = context.getAlarmEvents();
		if (evts == null) return;

		buildIntro(context, user, settings);

		if (evts.size() > 1 && StringUtils.isNotBlank(settings.getSummary())) {
			// Filled the same way as in the other constructor: the event count replaces the format
			// placeholder.
			addPhrase(ttsp(settings.getSummary().formatted(evts.size())), true);
		}

		// Grab generic option messages (if available).
		String option1 = settings.getOption1();
		String option2 = settings.getOption2();
		String option3 = settings.getOption3();

		String activeMessage = settings.getActiveMessage();
		String clearMessage = settings.getClearMessage();

		boolean allowAck = context.getNonNull(CallProperties.AllowAck, false);

		for (AlarmEvent e : evts) {
			buildAlarmPhraseGroup(e,
					allowAck ? option1 : null,
					option2,
					option3,
					activeMessage,
					clearMessage);
		}
		addPhrase(ttsp(GOODBYE, settings.getClosing()), true);
		addPhrase(ttsp(ACK_CONF_ID, settings.getAckConf()));
		addPhrase(ttsp(IGNORE_CONF_ID, settings.getIgnoreConf()));

		TtsPhrase p = ttsp(INVALID_PIN, settings.getInvalidPin());
		if (p != null) {
			p.setDefaultNext("_previous_");
			addPhrase(p);
		}
	}

	/**
	 * Gives the phrase a random id with the "tts" prefix for phrases never targeted by name; like
	 * the two-argument form it returns null for blank text.
	 */
	protected Phrase ttsp(String value) {
		return ttsp(PhraseId.randomId("tts"), value);
	}
	
	protected TtsPhrase ttsp(String id, String value) {
		// Blank text yields null rather than a silent phrase, so callers must check the result
		// before using it.
		if (StringUtils.isBlank(value)) {
			return null;
		}
		TtsPhrase ret = new TtsPhrase(id, value);
		ret.setTts(talker);
		return ret;
	}

	/**
	 * A null user keeps the current user, but the expected PIN is still reloaded from that user; a
	 * blank PIN is replaced by an empty string.
	 */
	public void setCurrentUser(User user) {
		if (user != null) {
			currentUser = user;
		}
		String pin = currentUser.get(UserProperties.PIN);
		setExpectedPin((StringUtils.isBlank(pin) ? "" : pin));
	}
	
	protected void setExpectedPin(String value) {
		// Does nothing when no challenge phrase is found.
		AbstractPhrase p = (AbstractPhrase) getPhrase(CHALLENGE);
		if (p != null) {
			((SeriesMatchHandler) p.getFeedbackHandler()).setDesiredSequence(value);
		}
	}
	
	/**
	 * Builds the phrases before the alarms from the ScriptSettingsRecord, then always adds the
	 * CHALLENGE_PASSED audit phrase that the intro handlers lead to.
	 */
	protected void buildIntro(NotificationContext context, User user, ScriptSettingsRecord settings) {
		AbstractPhrase greeting = null;
		AbstractPhrase challenge = null;
		// The greeting is evaluated against the user's and notification context's properties,
		// because no alarm event applies yet.
		ExpressionParseContext nonAlarmContext = new PropertyBasedExpressionParseContext(
				null, 
				new FallbackPropertyResolver(),
				new CompositePropertySet(user, context), 
				false);
		if (!settings.isEmpty(ScriptSettingsRecord.Greeting)) {
			greeting = ttsp(GREETING, evaluate(settings.getString(ScriptSettingsRecord.Greeting), nonAlarmContext));
		}
		FeedbackHandler handler;
		// With a PIN required, matching the user's PIN leads to CHALLENGE_PASSED and a mismatch to
		// INVALID_PIN; otherwise a DigitMapHandler with CHALLENGE_PASSED as its fallback is used
		// and the non-challenge text is spoken.
		if (context.getNonNull(CallProperties.RequirePIN, false)) {
			String pin = currentUser.get(UserProperties.PIN);
			handler = new SeriesMatchHandler(
				(StringUtils.isBlank(pin) ? "" : pin), 
				CHALLENGE_PASSED, INVALID_PIN);
			challenge = ttsp(CHALLENGE, settings.getString(ScriptSettingsRecord.Challenge));
		} else {
			handler = new DigitMapHandler().setFallback(CHALLENGE_PASSED);
			challenge = ttsp(CHALLENGE, settings.getString(ScriptSettingsRecord.NonChallenge));
		}
		// One handler instance is shared by the greeting, the challenge and their group, so digits
		// typed during the greeting count toward the same entry.
		if (greeting != null) greeting.setFeedbackHandler(handler);
		if (challenge != null) {
			challenge.setFeedbackHandler(handler);
			challenge.setFeedbackTimeAllowance(5);	
		}
		
		// A greeting alone is added as is; any challenge text makes a group of greeting, challenge
		// and a repeat jump; with neither, only the audit phrase is added.
		if (greeting != null && challenge == null) {
			addPhrase(greeting, true);
		} else if (challenge != null) {
			addPhrase(PhraseGroup.of(
					greeting,
					challenge, 
					new JumpPhrase("challengejump", "_repeat_group_", 5, GOODBYE))
					.setFeedbackHandler(handler), true);
		}
		// Reached through the CHALLENGE_PASSED transition; it records "answer confirmed" with no
		// action target.
		addPhrase(new AuditPhrase(CHALLENGE_PASSED, "answer confirmed"), true);
	}

	/**
	 * Same intro logic as the ScriptSettingsRecord overload, reading the texts from the
	 * CallScriptConfig getters.
	 */
	protected void buildIntro(NotificationContext context, User user, CallScriptConfig settings) {
		AbstractPhrase greeting = null;
		ExpressionParseContext nonAlarmContext = new PropertyBasedExpressionParseContext(
				null,
				new FallbackPropertyResolver(),
				new CompositePropertySet(user, context),
				false);

		if (StringUtils.isNotBlank(settings.getGreeting())) {
			greeting = ttsp(GREETING, evaluate(settings.getGreeting(), nonAlarmContext));
		}

		FeedbackHandler handler;
		AbstractPhrase challenge;
		if (context.getNonNull(CallProperties.RequirePIN, false)) {
			String pin = currentUser.get(UserProperties.PIN);
			// series match will either match our challenge, or map us to the "invalid pin" scenario.
			handler = new SeriesMatchHandler(
					StringUtils.isBlank(pin) ? "" : pin,
					CHALLENGE_PASSED,
					INVALID_PIN);

			challenge = ttsp(CHALLENGE, settings.getChallenge());
		} else {
			handler = new DigitMapHandler().setFallback(CHALLENGE_PASSED);

			challenge = ttsp(CHALLENGE, settings.getNonChallenge());
		}

		if (greeting != null) {
			greeting.setFeedbackHandler(handler);
		}
		if (challenge != null) {
			challenge.setFeedbackHandler(handler);

			// allow 5 seconds for challenge to be entered.
			challenge.setFeedbackTimeAllowance(5);
		}

		if (greeting != null && challenge == null) {
			addPhrase(greeting, true);
		} else if (challenge != null) {
			addPhrase(PhraseGroup.of(
							greeting,
							challenge,
							// jump back to challenge group if no input is received; skip to goodbye if nothing received on repeat.
							new JumpPhrase("challengejump", "_repeat_group_", 5, GOODBYE)
					).setFeedbackHandler(handler),
					true);
		}
		addPhrase(new AuditPhrase(CHALLENGE_PASSED, "answer confirmed"), true);
	}

	protected void buildAlarmPhraseGroup(AlarmEvent e, String ackOption, String ignoreOption, String repeatOption, String activeMessage,
			String clearMessage) {
		// Any event state other than Active, including a missing one that falls back to the
		// default, selects the clear message.
		boolean isActive = e.getOrDefault(CommonAlarmProperties.EventState) == AlarmStateTransition.Active;
		String customMessage = e.get(CallProperties.CUSTOM_MESSAGE);
		String message;
		// Message precedence is the event's custom message, then the configured active or clear
		// message, then the localized bundle default for scriptLocale.
		if (StringUtils.isNotBlank(customMessage)) {
			message = customMessage;
		} else if (isActive) {
			message = activeMessage;
			if (StringUtils.isBlank(message)) {
				message = BundleUtil.get().getString(scriptLocale, "ScriptSettingsRecord.ActiveMessage.Default");
			}
		} else {
			message = clearMessage;
			if (StringUtils.isBlank(message)) {
				message = BundleUtil.get().getString(scriptLocale, "ScriptSettingsRecord.ClearMessage.Default");
			}
		}
		// The message is evaluated against this event only, so its property references resolve to
		// this alarm.
		AbstractPhrase alm = ttsp(PhraseId.randomId("tts"), evaluate(message, contextFor(e)));
		// Without an ack or ignore option the alarm is spoken with no keypad handling; a repeat
		// option alone does not create the options group.
		if (StringUtils.isBlank(ackOption) && StringUtils.isBlank(ignoreOption)) {
			addPhrase(alm, true);
		} else {
			// Only null options are skipped, each present one is followed by ". "; for example ack
			// null, ignore "Press 2 to ignore" and repeat "Press 3 to repeat" give "Press 2 to
			// ignore. Press 3 to repeat. ".
			AbstractPhrase options = ttsp(PhraseId.randomId("tts"), String.format("%s%s%s", 
					ackOption==null?"":ackOption+". ",
					ignoreOption==null?"":ignoreOption+". ",
					repeatOption==null?"":repeatOption+". ")).setFeedbackTimeAllowance(5);
			// Digit 1 is enabled whenever an ack option string was passed, even a blank one.
			FeedbackHandler handler = new AlarmFeedbackHandler(e, alm.getId(), ackOption != null);
			alm.setFeedbackHandler(handler);
			options.setFeedbackHandler(handler);
			// Follows the challenge jump's pattern with "_previous_" as the target and "_next_" as
			// the alternative, so the options can be replayed before the call moves on.
			Phrase optionRepeat = new JumpPhrase(PhraseId.randomId("optionrepeat"), "_previous_", 2, "_next_");
			Phrase grp = PhraseGroup.of(alm, options, optionRepeat).setFeedbackHandler(handler);
			addPhrase(grp, true);	
		}
	}

	/**
	 * Wraps the alarm manager's property resolver with a fallback, scopes it to a one-event list,
	 * and adds formatting and the script locale.
	 */
	private ExpressionParseContext contextFor(AlarmEvent alarmEvent) {
		return new LocaleAwareMessageParseContext(
			new FormattedExpressionParseContext( 
				new AlarmEventCollectionExpressionParseContext(
					new FallbackPropertyResolver(
						gwContext.getAlarmManager().getPropertyResolver()), 
							Arrays.asList(alarmEvent))), scriptLocale);
	}

	/**
	 * A result with bad quality leaves the original text unchanged, so the setting is spoken
	 * literally; a parse or execution failure is logged and replaced with a fixed apology
	 * sentence, so the call still has something to say.
	 */
	private String evaluate(String expressionString, ExpressionParseContext parseContext) {
		String evaluated = expressionString;
	    try {
	    	QualifiedValue value = parser.parse(expressionString, parseContext).execute();
	    	if (value.getQuality().isGood()) {
	    		evaluated = TypeUtilities.toString(value.getValue());
	    	}
	    	return evaluated;
	    } catch (Exception e) {
	    	LogManager.getLogger(getClass()).error(String.format("Error parsing expression \"%s\".", expressionString), e);
	    	return "I'm sorry, an internal error has occurred.";
	    }
	}
	
	/**
	 * Created per alarm event and shared by that event's message, options and group phrases;
	 * output reports the target of the last handled digit.
	 */
	public class AlarmFeedbackHandler implements FeedbackHandler {
		
		String transition = null;
		AlarmEvent event;
		String almId;
		boolean allowAck;
		
		public AlarmFeedbackHandler(AlarmEvent event, String almId, boolean allowAck) {
			this.event = event;
			this.almId = almId;
			this.allowAck = allowAck;
		}
		
		// 1 acknowledges (when allowed), 2 ignores, 3 repeats the alarm group.
		@Override
		public boolean input(char digit) {
			// Unhandled digits, and 1 when ack is not allowed, return false and leave the previous
			// transition in place; before any handled digit output returns null.
			boolean ret = false;
			if (digit == '1' && allowAck) {
				doAck();
				ret = true;
				transition = ACK_CONF_ID;
			} else if (digit == '2') {
				doIgnore();
				ret = true;
				transition = IGNORE_CONF_ID;
			} else if (digit == '3') {
				ret = true;
				transition = "_repeat_group_";
			}
			return ret;
		}

		@Override
		public String output() {
			return transition;
		}

		protected void doAck() {
			// The acknowledgement is attributed to the current user's path and applies to this
			// event's id only.
			EventData d = new EventData();
			d.set(CommonAlarmProperties.AckUser, currentUser.getPath());
			gwContext.getAlarmManager().acknowledge(Arrays.asList(event.getId()), d);
			// The audit target is the event's source path extended with an "evt" element holding
			// the event id.
			attemptAudit("call acknowledged", event.getSource().extend("evt", event.getId().toString()).toString());
		}
		
		/**
		 * Ignoring changes nothing on the alarm itself; it only writes an audit record.
		 */
		protected void doIgnore() {
			attemptAudit("call ignored", event.getSource().extend("evt", event.getId().toString()).toString());
		}
	}

	protected void attemptAudit(String action, String actionTarget) {
		// Nothing is audited when no audit profile name is set or the named profile is not found.
		if (!StringUtils.isBlank(auditProfile)) {
			try {
				AuditProfile p = gwContext.getAuditManager().getProfile(auditProfile);
				if (p != null) {
					// The audit context falls back to UNKNOWN, and the originating system is its
					// path extended with this notification profile's name.
					AuditContext auditContext = gwContext.getAuditManager().getAuditContext().orElseGet(AuditContext.UNKNOWN);
			        p.audit(
			        		auditContext.toRecordBuilder()
			        		.setAction(action)
			        		.setActionTarget(actionTarget)
			        		.setActor(currentUser.getPath().toString())
							.setOriginatingSystem(auditContext.getPath().extend("notificationProfile", profileName).toString())
			        		.build());
				}
			} catch (Exception e) {
				// Audit failures are logged and swallowed so they cannot interrupt the call.
				LogManager.getLogger(getClass()).error("Error auditing call event.", e);
			}
		}
	}
	
	/**
	 * An action phrase that writes an audit record with the given action and no target when
	 * executed.
	 */
	protected class AuditPhrase extends AbstractActionPhrase {
		private String auditAction;
		
		public AuditPhrase(String id, String auditAction) {
			super(id);
			this.auditAction = auditAction;
		}
		
		@Override
		protected void executeAction() throws Exception {
			attemptAudit(auditAction, null);
		}
		
	}
}
