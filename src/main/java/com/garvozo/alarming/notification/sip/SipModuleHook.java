/*
 * Gateway module hook that plugs SIP voice calling into alarm notification. The constructor builds
 * the profile type and extension point. setup() stores the gateway context, registers the bundle
 * and the phone contact type, seeds default script settings and call scripts, starts the MaryTTS
 * engine, and subscribes to AlarmNotificationContext. When that service appears, serviceReady()
 * adds the profile type and registers the TTS engine. startup() registers the alarm and user
 * properties and records the license, and shutdown() undoes these registrations. Every other
 * method reads the context field, so setup() must run first.
 */
package com.garvozo.alarming.notification.sip;

import com.garvozo.alarming.notification.sip.content.scripts.AlarmScriptFactory;
import com.garvozo.alarming.notification.sip.content.scripts.CallScriptFactory;
import com.garvozo.alarming.notification.sip.content.tts.MaryTTSEngine;
import com.garvozo.alarming.notification.sip.content.tts.TtsTestManager;
import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.alarming.notification.sip.profile.CallScriptConfig;
import com.garvozo.alarming.notification.sip.profile.CallScriptMigrationStrategy;
import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileExtensionPoint;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileType;
import com.garvozo.alarming.notification.sip.profile.UserProperties;
import com.garvozo.alarming.notification.sip.web.CallQueueStatus;
import com.garvozo.alarming.notification.sip.web.SipStatusRoutes;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileType;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.wicket.markup.html.WebMarkupContainer;

import simpleorm.dataset.SQuery;

public class SipModuleHook extends AbstractGatewayModuleHook implements ModuleServiceConsumer {

	/**
	 * Module ID under which startup() registers the CUSTOM_MESSAGE alarm property; shutdown()
	 * unregisters properties for the same ID.
	 */
	private static final String ALARM_NOTIFICATION_MODULEID = "com.garvozo.alarm-notification";

	/**
	 * Status tab that hosts a React panel loading the module's sip.js script; its search terms let
	 * gateway search find the page.
	 */
	private static final INamedTab SIP_STATUS_PAGE = new AbstractNamedTab("sip", "sys", "sip.Status.Web.CallQueue.Title") {

		@Override
		public WebMarkupContainer getPanel(String panelId) {
			return new BasicReactPanel(panelId, "/res/sip/js/sip.js", "sip");
		}

		@Override
		public Iterable<String> getSearchTerms() {
			return Arrays.asList("voice alarming", "sip", "call", "phone");
		}
	};

	/**
	 * Second status tab, which shows the call queue through a Wicket CallQueueStatus panel instead
	 * of a React script.
	 */
	private static final INamedTab CALL_QUEUE_PAGE = new AbstractNamedTab("sip-queue", "sys", "sip.Status.Web.CallQueue.Tab") {

		@Override
		public WebMarkupContainer getPanel(String panelId) {
			return new CallQueueStatus(panelId);
		}

		@Override
		public Iterable<String> getSearchTerms() {
			return Arrays.asList("call queue", "sip");
		}
	};

	private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Voice");
	/**
	 * Created once in the constructor and added to the alarm notification manager only after
	 * AlarmNotificationContext is ready; shutdown() removes this same instance.
	 */
	private AlarmNotificationProfileType profileType = null;
	private final SipNotificationProfileExtensionPoint extensionPoint;
	private final AlarmScriptFactory alarmScriptFactory = new CallScriptFactory();
	/**
	 * Stays null when engine initialization fails; both registration and unregistration check for
	 * null before touching the TTS manager.
	 */
	private MaryTTSEngine ttsEngine;

	/**
	 * Assigned in setup(); getVoiceDir(), startup() and the other methods dereference it, so
	 * calling them earlier throws NullPointerException.
	 */
	private GatewayContext context;
	/**
	 * Non-null only between serviceReady and serviceShutdown for AlarmNotificationContext.
	 */
	private AlarmNotificationContext alarmContext;
	/**
	 * Null until startup() runs, and a null value counts as expired.
	 */
	private LicenseState license;

	public SipModuleHook() {
		profileType = new SipNotificationProfileType(this);
		extensionPoint = new SipNotificationProfileExtensionPoint(this);
	}

	/**
	 * Resolves the "voice" subdirectory of the gateway temp directory and returns it as a path
	 * string.
	 */
	public String getVoiceDir() {
		return GatewayUtils.getSubDir(context.getSystemManager().getTempDir(), "voice").toString();
	}

	public AlarmScriptFactory getAlarmScriptFactory() {
		return alarmScriptFactory;
	}

	@Override
	public List<? extends ExtensionPoint<?>> getExtensionPoints() {
		return Collections.singletonList(extensionPoint);
	}

	@Override
	public List<ResourceTypeMeta<?>> getResourceTypeMetas() {
		return Collections.singletonList(CallScriptConfig.META);
	}

	@Override
	public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
		return Collections.singletonList(new CallScriptMigrationStrategy());
	}

	@Override
	public void setup(GatewayContext context) {
		this.context = context;

		BundleUtil.get().addBundle("sip", getClass(), "SipNotification");
		context.getUserSourceManager().registerContactType(ContactType.PHONE);
		setupInternalDB();
		setupCallScripts();
		setupTts();

		// Subscribing after setupTts() ensures ttsEngine is already assigned (or null) by the time
		// serviceReady() can run.
		context.getModuleServicesManager().subscribe(AlarmNotificationContext.class, this);
	}

	@Override
	public void startup(LicenseState activationState) {
		context.getAlarmManager().registerExtendedConfigProperties(
			ALARM_NOTIFICATION_MODULEID,
			new AlarmProperty<?>[]{CallProperties.CUSTOM_MESSAGE});
		context.getUserSourceManager().registerUserProperties(UserProperties.PIN);
		this.updateLicenseState(activationState);
	}

	/**
	 * Synchronized together with isLicenseExpired() so a state set from another thread is seen by
	 * readers.
	 */
	public synchronized void updateLicenseState(LicenseState state) {
		this.license = state;
	}

	public synchronized boolean isLicenseExpired() {
		// Expired when no state has been recorded, or when the mode is Trial and the trial has run
		// out; any non-trial mode never counts as expired here.
		return license == null || (license.getLicenseMode() == LicenseMode.Trial && license.isTrialExpired());
	}

	@Override
	public void shutdown() {
		// Removal happens only while the alarm context is still present. A failure is logged, not
		// thrown, so the rest of the teardown still runs.
		if (alarmContext != null) {
			try {
				alarmContext.getAlarmNotificationManager().removeAlarmNotificationProfileType(profileType);
			} catch (Exception e) {
				log.error("Error deregistering voice alarm profile type.", e);
			}
		}

		context.getModuleServicesManager().unsubscribe(AlarmNotificationContext.class, this);
		context.getAlarmManager().unregisterExtendedConfigProperties(ALARM_NOTIFICATION_MODULEID);
		UserSourceManager userSourceManager = context.getUserSourceManager();
		userSourceManager.unregisterUserProperties(UserProperties.PIN);
		userSourceManager.unregisterContactType(ContactType.PHONE);
		BundleUtil.get().removeBundle("sip");

		// The TTS manager may not be available, so the engine is unregistered only when both the
		// manager and the engine exist.
		TTSEngineManager ttsManager = context.getModuleServicesManager().getService(TTSEngineManager.class);
		if (ttsManager != null && ttsEngine != null) {
			ttsManager.unregisterEngine(ttsEngine);
		}
		TtsTestManager.shutdown();
	}

	/**
	 * Locales for which setupInternalDB() guarantees a ScriptSettingsRecord; Spanish is built by
	 * hand because Locale has no constant for it.
	 */
	protected static Locale[] DEFAULT_SCRIPTS = {
		Locale.ENGLISH, Locale.ITALIAN, Locale.FRENCH, new Locale("es")
	};

	/**
	 * Updates the record schema, then, for each default locale, queries by its string form (for
	 * example "en") and creates a record only if none exists, leaving existing records untouched.
	 * Any exception stops the remaining locales and is only logged, so setup() carries on.
	 */
	protected void setupInternalDB() {
		try {
			context.getSchemaUpdater().updatePersistentRecords(
				ScriptSettingsRecord.META);

			for (Locale l : DEFAULT_SCRIPTS) {
				ScriptSettingsRecord r = context.getLocalPersistenceInterface().queryOne(
					new SQuery<>(ScriptSettingsRecord.META).eq(
						ScriptSettingsRecord.Locale,
						l.toString()));

				if (r == null) {
					r = context.getLocalPersistenceInterface().createNew(ScriptSettingsRecord.META);
					r.setLocale(l);
					context.getLocalPersistenceInterface().save(r);
				}
			}
		} catch (Exception e) {
			log.error("Error configuring internal database for voice notification module.", e);
		}
	}

	/**
	 * Creates a call script resource, named by the locale's normalized language tag, only when
	 * none exists under that name, so scripts users have edited are never overwritten. One failure
	 * ends the loop and is logged.
	 */
	protected void setupCallScripts() {
		try {
			ConfigurationManager configManager = context.getConfigurationManager();
			for (Locale l : CallScriptConfig.DefaultScripts.getLocales()) {
				String name = SipLocaleUtils.localeToNormalizedLanguageTag(l);
				if (configManager.getResource(CallScriptConfig.META, name).isEmpty()) {
					configManager.createResource(CallScriptConfig.META, name, CallScriptConfig.DefaultScripts.get(l));
				}
			}
		} catch (Exception e) {
			log.error("Error creating the default call scripts.", e);
		}
	}

	protected void setupTts() {
		// TtsTestManager is set up before the engine, so it exists even if engine initialization
		// fails; it receives the engine only on success.
		TtsTestManager.setup();
		try {
			ttsEngine = new MaryTTSEngine();
			ttsEngine.initialize();
			TtsTestManager.get().setEngine(ttsEngine);
		} catch (Exception e) {
			log.error("Error initializing the MaryTTS engine.", e);
			// Reset to null so a partly initialized engine is never registered in serviceReady().
			ttsEngine = null;
		}
	}

	@Override
	public void serviceReady(Class<?> serviceClass) {
		// Only the alarm notification service triggers work here. TTS engine registration is tied
		// to it as well, so the engine is registered only once that service is ready.
		if (serviceClass == AlarmNotificationContext.class) {
			alarmContext = context.getModuleServicesManager().getService(AlarmNotificationContext.class);
			maybeAddProfileType(profileType);

			TTSEngineManager ttsManager = context.getModuleServicesManager().getService(TTSEngineManager.class);
			if (ttsManager != null && ttsEngine != null) {
				ttsManager.registerEngine(ttsEngine);
			}
		}
	}

	@Override
	public void serviceShutdown(Class<?> serviceClass) {
		if (serviceClass == AlarmNotificationContext.class) {
			// Clearing the reference makes shutdown() skip profile removal once the service is
			// gone.
			this.alarmContext = null;
		}
	}

	/**
	 * Logs and returns if the alarm context is absent. Errors from the manager are logged, never
	 * propagated, so serviceReady() continues with TTS registration.
	 */
	private void maybeAddProfileType(AlarmNotificationProfileType profileType) {
		if (alarmContext == null) {
			log.errorf("Can't add AlarmNotificationProfileType '%s'; AlarmNotificationContext not present!", profileType.getClass().getSimpleName());
			return;
		}

		try {
			log.debugf("Adding AlarmNotificationProfileType '%s'.", profileType.getClass().getSimpleName());
			alarmContext.getAlarmNotificationManager().addAlarmNotificationProfileType(profileType);
		} catch (Exception e) {
			log.errorf("Error adding %s.", profileType.getClass().getSimpleName(), e);
		}
	}

	@Override
	public List<? extends INamedTab> getStatusPanels() {
		return Arrays.asList(SIP_STATUS_PAGE, CALL_QUEUE_PAGE);
	}

	@Override
	public void mountRouteHandlers(RouteGroup routes) {
		// Routes are built with the stored gateway context, so mounting depends on setup() having
		// run.
		new SipStatusRoutes(context, routes).mountRoutes();
	}

	@Override
	public Optional<String> getMountedResourceFolder() {
		// Serves the module's "mounted" resource folder under the "sip" alias returned by
		// getMountPathAlias().
		return Optional.of("mounted");
	}

	@Override
	public Optional<String> getMountPathAlias() {
		return Optional.of("sip");
	}
}
