/*
 * Runs a phone-call alarm notification profile: it reports a status, starts and stops a
 * CallManager as gateway redundancy activity changes, and turns each notification into a
 * NotificationJob queued on that manager. A non-null callManager means the profile is started, and
 * startupInternal and shutdownInternal change it only under startupShutdownLock. The
 * settings-record constructor creates a TtsScriptFactory, while the config constructor leaves it
 * null; that null check then decides whether startup and each job use the settings record with the
 * inner factory, or the config with the module hook's factory. onStartup registers a redundancy
 * listener and onShutdown removes it before stopping.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.alarming.notification.sip.call.CallInfo;
import com.garvozo.alarming.notification.sip.call.CallManager;
import com.garvozo.alarming.notification.sip.call.NotificationJob;
import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.scripts.AlarmScriptFactory;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptOrVoiceException;
import com.garvozo.alarming.notification.sip.content.scripts.SettingsBasedScript;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.MDC;

import simpleorm.dataset.SQuery;

public class SipNotificationProfile implements AlarmNotificationProfile {
    private static final ProfileStatus REGISTERING = new ProfileStatus(ProfileStatus.State.Unknown,
            new LocalizedString("sip.Status.Registering"));

    private static final ProfileStatus REGISTERED = new ProfileStatus(ProfileStatus.State.Good,
            new LocalizedString("sip.Status.Registered"));

    private static final ProfileStatus NOTSTARTED = new ProfileStatus(ProfileStatus.State.Errored,
            new LocalizedString("sip.Status.NotStarted")
    );

    private static final ProfileStatus INACTIVE = new ProfileStatus(ProfileStatus.State.Unknown,
            new LocalizedString("sip.Status.Inactive"));

    private static final ProfileStatus DEMO_EXPIRED = new ProfileStatus(ProfileStatus.State.Unknown,
            new LocalizedString("sip.Status.DemoExpired"));

    /**
     * redundancyLock guards only the listener field. startupShutdownLock serializes start and
     * stop, so a redundancy event and a lifecycle call running at once cannot create two
     * CallManagers.
     */
    private final Object redundancyLock = new Object();
    private final Object startupShutdownLock = new Object();

    private RedundancyStateListener redundancyStateListener;

    LoggerEx logger;
    GatewayContext context;
    SipModuleHook moduleHook;
    SipNotificationSettingsRecord settings;
    SipNotificationProfileConfig config;
    String auditProfile;

    /**
     * Non-null only when built from a settings record, and its presence selects the
     * settings-or-config branch in startupInternal and sendNotification.
     */
    TtsScriptFactory scriptFactory;

    String name;
    /**
     * Null while stopped or after a failed start; set only in startupInternal and cleared in
     * shutdownInternal.
     */
    CallManager callManager;

    public SipNotificationProfile(SipModuleHook moduleHook, GatewayContext context, String name, SipNotificationSettingsRecord settings) {
        this.logger = LoggerEx.newBuilder().build("alarm.Notification.Sip." + name);
        this.context = context;
        this.name = name;
        this.settings = settings;
        this.scriptFactory = new TtsScriptFactory();
        this.moduleHook = moduleHook;

        // The session is held open only while the audit profile name is read; if that fails the
        // error is logged and auditProfile stays null.
        try (PersistenceSession ignored = context.getPersistenceInterface().getSession(settings.getDataSet())) {
            this.auditProfile = settings.getAuditProfileName();
        } catch (Exception e) {
            logger.error("Error retrieving audit profile name.", e);
        }
    }

    /**
     * Leaves scriptFactory and settings null, so every later branch takes the config path and the
     * module hook's script factory.
     */
    public SipNotificationProfile(SipModuleHook moduleHook, GatewayContext context,
                                  DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> decodedResource, SipNotificationProfileConfig config) {
        this.name = decodedResource.name();
        this.logger = LoggerEx.newBuilder().build("alarm.Notification.Sip." + name);
        this.context = context;
        this.moduleHook = moduleHook;
        this.config = config;
        this.auditProfile = this.config.getAuditProfile();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProfileType() {
        return "SipNotification";
    }

    @Override
    public Collection<ContactType> getSupportedContactTypes() {
        return Collections.singletonList(ContactType.PHONE);
    }

    public CallManager getCallManager() {
        return callManager;
    }

    @Override
    public Collection<NotificationProfileProperty<?>> getProperties() {
        return CallProperties.PROPERTIES;
    }

    @Override
    public ProfileStatus getStatus() {
        ProfileStatus status;
        // Checks run in order: no manager gives NOTSTARTED on the active node and INACTIVE
        // elsewhere, then an expired license overrides whatever state the manager is in.
        if (callManager == null) {
            status = context.getRedundancyManager().isActive() ? NOTSTARTED : INACTIVE;
        } else if (moduleHook.isLicenseExpired()) {
            status = DEMO_EXPIRED;
        } else {
            switch (callManager.getState()) {
                case Errored:
                    // Errored is the only state whose status is built fresh, carrying the
                    // manager's raw error text instead of a localized key.
                    status = new ProfileStatus(ProfileStatus.State.Errored, LocalizedString.createRaw(callManager.getError()));
                    break;
                case Registering:
                    status = REGISTERING;
                    break;
                case Registered:
                    status = REGISTERED;
                    break;
                default:
                    status = ProfileStatus.UNKNOWN;
            }
        }

        return status;
    }

    public void onRedundancyStateChanged(RedundancyState newState) {
        // Only Active starts the profile, and Cold and Warm stop it; any other activity level
        // leaves it as it is. Repeated Active events are harmless because startupInternal returns
        // early once a manager exists.
        switch (newState.getActivityLevel()) {
            case Active:
                startupInternal();
                break;

            case Cold:
            case Warm:
                shutdownInternal();
                break;
        }
    }

    public void startupInternal() {
        synchronized (startupShutdownLock) {
            // if callManager is not null, we're already started
            if (callManager != null) {
                return;
            }

            try {
                if (scriptFactory != null) {
                    // Subscribes to the TTS service and script record changes before the
                    // CallManager is built, so scripts can be resolved once calls begin.
                    scriptFactory.setup();
                    callManager = new CallManager(settings, moduleHook.getVoiceDir(), new PeersConfig(settings, context));
                } else {
                    callManager = new CallManager(config, moduleHook.getVoiceDir(), new PeersConfig(config, context));
                }

                callManager.startup();
                logger.info("Sip notification profile started successfully.");
            } catch (Exception e) {
                logger.error("Error starting voice notification profile.", e);
                // Resetting to null after any failure makes getStatus report not started and lets
                // the next Active event try again.
                callManager = null;
            }
        }
    }

    /**
     * Teardown of the script factory runs even when no manager was started, and the stop message
     * is logged in every case.
     */
    public synchronized void shutdownInternal() {
        synchronized (startupShutdownLock) {
            if (scriptFactory != null) {
                scriptFactory.teardown();
            }

            if (callManager != null) {
                callManager.shutdown();
                callManager = null;
            }

            logger.info("Sip notification profile stopped successfully.");
        }
    }

    @Override
    public void onStartup() {
        // Only the active node starts calling at once; other nodes wait for a redundancy event to
        // reach Active.
        if (context.getRedundancyManager().isActive()) {
            startupInternal();
        }

        synchronized (redundancyLock) {
            redundancyStateListener = new RedundancyStateListener() {
                @Override
                public void redundancyStateChanged(RedundancyState newState) {
                    onRedundancyStateChanged(newState);
                }

                @Override
                public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
                }
            };

            context.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);
        }

    }

    @Override
    public void onShutdown() {
        // The listener is removed before stopping so that no later Active event can start the
        // manager again after shutdown.
        synchronized (redundancyLock) {
            if (redundancyStateListener != null) {
                context.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);
                redundancyStateListener = null;
            }
        }

        shutdownInternal();
    }

    @Override
    public void setContextMap(Map<String, String> contextMap) {
        // A null map clears the logging context instead of setting an empty one.
        if (contextMap != null) {
            MDC.setContextMap(contextMap);
        } else {
            MDC.clear();
        }
    }

    @Override
    public void sendNotification(NotificationContext notificationContext) {
        CallManager manager = callManager; // a redundancy change may shut the profile down meanwhile
        // Refused notifications are failed with a localized reason, and the warning is logged at
        // most once a minute, with the rest going to debug level.
        if (manager == null || !canNotify()) {
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG, String.format(
                    "Cannot execute notification for profile '%s', the profile is currently in an errored state, or the demo is expired.",
                    name));
            notificationContext.notificationFailed(new LocalizedString("sip.Failure.CannotAccept"));
            return;
        }

        // The script factory and voice rate come from the same source, settings or config, that
        // startupInternal used to build the manager.
        NotificationJob job = scriptFactory != null
                ? new NotificationJob(context, notificationContext, scriptFactory, name, auditProfile, settings.getVoiceRate())
                : new NotificationJob(context, notificationContext, moduleHook.getAlarmScriptFactory(), name, auditProfile, config.getVoiceRate());

        // With no on-call users the notification is completed at once rather than queued, so the
        // caller is not left waiting.
        if (job.getTotalUsers() == 0) {
            logger.warnf("No on-call users found for notification message.");
            // no-one to notify.
            notificationContext.notificationDone();
        } else {
            manager.queueJob(job);
        }
    }

    /**
     * Builds one line per outstanding call, using empty strings for missing name parts. It reads
     * the description from the first outstanding call, so the job must hold at least one.
     */
    protected void logTestMode(NotificationJob job) {
        StringBuilder str = new StringBuilder();

        for (CallInfo c : job.getOutstandingCalls()) {
            str.append('\n').append(String.format("Contact: %s %s (%s), Number: %s",
                    c.getUser().getOrElse(User.FirstName, ""),
                    c.getUser().getOrElse(User.LastName, ""),
                    c.getUser().getOrElse(User.Username, ""),
                    c.getNumber()));
        }

        str.append("\nFor alarm(s) on: ").append(job.getOutstandingCalls().get(0).getJobDescription()).append("\n");

        logger.infof("PHONE NOTIFICATION PROFILE '%s' IS RUNNING IN TEST MODE. The following contacts would have been called, but have not: %s", name, str.toString());
    }

    /**
     * Unlike getStatus, this treats Registering and unknown states as able to notify; only a
     * missing manager, an Errored manager or an expired license block it.
     */
    protected boolean canNotify() {
        return callManager != null && callManager.getState() != CallManager.CMState.Errored && !moduleHook.isLicenseExpired();
    }

    /**
     * Lazily caches script records keyed by locale text, clears that cache on any record change,
     * and follows the TTS engine manager through service callbacks. buildScript pairs a script
     * with an available voice for the user's language.
     */
    protected class TtsScriptFactory implements AlarmScriptFactory, IRecordListener<ScriptSettingsRecord>, ModuleServiceConsumer {
        protected final Object scriptLock = new Object();
        /**
         * Null means not yet loaded or invalidated; the next lookup reloads every record.
         */
        protected Map<String, ScriptSettingsRecord> scriptsCache = null;

        protected TTSEngineManager mgr;

        public TtsScriptFactory() {
        }

        /**
         * setup and teardown must be paired: each subscribes or unsubscribes the same two
         * listeners.
         */
        public void setup() {
            context.getModuleServicesManager().subscribe(TTSEngineManager.class, this);
            ScriptSettingsRecord.META.addRecordListener(this);
        }

        public void teardown() {
            context.getModuleServicesManager().unsubscribe(TTSEngineManager.class, this);
            ScriptSettingsRecord.META.removeRecordListener(this);
        }

        protected void maybeLoadScripts() {
            synchronized (scriptLock) {
                if (scriptsCache == null) {
                    List<ScriptSettingsRecord> scripts =
                            context.getPersistenceInterface().query(new SQuery<>(ScriptSettingsRecord.META));

                    scriptsCache = new HashMap<>();
                    if (!scripts.isEmpty()) {
                        for (ScriptSettingsRecord r : scripts) {
                            // Keyed by Locale.toString, so en_US becomes "en_US"; when two records
                            // share a locale, the later one in the query result replaces the
                            // earlier one.
                            scriptsCache.put(r.getLocale().toString(), r);
                        }
                    }
                }
            }
        }

        protected ScriptSettingsRecord getScriptFor(Locale l) {
            synchronized (scriptLock) {
                // scriptLock is reentrant, so loading inside the lookup's own lock cannot
                // deadlock, and the cache cannot be cleared between loading and reading.
                maybeLoadScripts();

                return scriptsCache.get(l.toString());
            }
        }

        @Override
        public Script buildScript(GatewayContext context, NotificationContext ctx, User currentUser,
                                  String profileName, String auditProfile, TTSSpeed speed) throws NoCompatibleScriptOrVoiceException {
            // mgr stays null until serviceReady reports the TTS engine manager, and returns to
            // null on its shutdown.
            if (mgr == null) {
                throw new IllegalStateException("The voice notification manager isn't loaded.");
            }

            final String lang = currentUser.get(User.Language);
            // A blank user language falls back to English; anything else is parsed by LocaleUtils,
            // which throws on malformed text.
            Locale locale = StringUtils.isBlank(lang) ? Locale.ENGLISH : LocaleUtils.toLocale(lang);

            ScriptSettingsRecord script;
            TTSTalker talker;

            // attempt to acquire the correct script, and have a TTSTalker that is available.
            // checks for a missing script, license expiration and voice support.
            int i = 0;
            // Each failed attempt narrows the locale one step, so for de_CH_X the lookups go
            // de_CH_X, de_CH, de, en. The cap of four attempts is exactly enough to reach English
            // from a locale with a variant.
            do {
                // hunt down all locale variations until we hit something.
                script = getScriptFor(locale);
                talker = mgr.getTalkerFor(new TTSVoiceDescriptor(locale));

                // script or voice didn't exist, or isn't available.
                if (script == null || talker == null || !talker.isAvailable()) {
                    logger.debugf("Could not find %s for locale '%s', or it is " +
                            "not currently available for some reason (such as demo expiration).", (script == null ? "script" : "voice"), locale);

                    // falling backwards from variant to country to language, then to English.
                    if (!StringUtils.isBlank(locale.getVariant())) {
                        locale = new Locale(locale.getLanguage(), locale.getCountry());
                    } else if (!StringUtils.isBlank(locale.getCountry())) {
                        locale = new Locale(locale.getLanguage());
                    } else if (!locale.equals(Locale.ENGLISH)) {
                        locale = Locale.ENGLISH;
                    } else {
                        // Null ends the loop once English itself has failed.
                        locale = null;
                    }
                }
                i++;
            } while ((script == null || talker == null || !talker.isAvailable()) && locale != null && i < 4);

            if (script == null || talker == null || !talker.isAvailable()) {
                final String msg;
                // A missing script is reported ahead of any voice problem; for a found script, a
                // missing talker is told apart from one that is unavailable.
                if (script == null) {
                    msg = "Script not found.";
                } else {
                    msg = (talker == null ? "No compatible voice found" :
                            "Voice is not available, demo may be expired.");
                }

                throw new NoCompatibleScriptOrVoiceException(msg);
            }

            // The speed is set on the shared talker just before the script that uses it is built.
            talker.setDesiredSpeed(speed);

            return new SettingsBasedScript(context, script, talker, ctx, currentUser, profileName, auditProfile);
        }

        //region Interface Boilerplate

        @Override
        public void recordAdded(ScriptSettingsRecord record) {
            // Every add, update or delete empties the cache, so the next lookup queries the
            // records again.
            synchronized (scriptLock) {
                scriptsCache = null;
            }
        }

        @Override
        public void recordUpdated(ScriptSettingsRecord record) {
            synchronized (scriptLock) {
                scriptsCache = null;
            }
        }

        @Override
        public void recordDeleted(KeyValue keyValue) {
            synchronized (scriptLock) {
                scriptsCache = null;
            }
        }

        @Override
        public void serviceReady(Class<?> serviceClass) {
            // Only the TTS engine manager is tracked; callbacks for other services are ignored.
            if (serviceClass == TTSEngineManager.class) {
                mgr = context.getModuleServicesManager().getService(TTSEngineManager.class);
            }
        }

        @Override
        public void serviceShutdown(Class<?> serviceClass) {
            if (serviceClass == TTSEngineManager.class) {
                mgr = null;
            }
        }
        //endregion
    }
}
