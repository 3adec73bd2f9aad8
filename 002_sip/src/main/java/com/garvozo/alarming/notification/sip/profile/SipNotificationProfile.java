package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.alarming.notification.sip.call.CallManager;
import com.garvozo.alarming.notification.sip.call.NotificationJob;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Level;
import org.slf4j.MDC;

/**
 * SIP voice implementation of {@link AlarmNotificationProfile}.
 */
public class SipNotificationProfile implements AlarmNotificationProfile {
    private static final ProfileStatus REGISTERING = new ProfileStatus(ProfileStatus.State.Unknown,
        new LocalizedString("sip.Status.Registering"));
    private static final ProfileStatus REGISTERED = new ProfileStatus(ProfileStatus.State.Good,
        new LocalizedString("sip.Status.Registered"));
    private static final ProfileStatus NOTSTARTED = new ProfileStatus(ProfileStatus.State.Errored,
        new LocalizedString("sip.Status.NotStarted"));
    private static final ProfileStatus INACTIVE = new ProfileStatus(ProfileStatus.State.Unknown,
        new LocalizedString("sip.Status.Inactive"));
    private static final ProfileStatus DEMO_EXPIRED = new ProfileStatus(ProfileStatus.State.Unknown,
        new LocalizedString("sip.Status.DemoExpired"));

    private final Object redundancyLock = new Object();
    private final Object startupShutdownLock = new Object();

    LoggerEx logger;

    GatewayContext context;

    SipModuleHook moduleHook;

    SipNotificationProfileConfig config;

    String auditProfile;

    String name;

    CallManager callManager;

    private RedundancyStateListener redundancyStateListener;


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
        if (callManager == null) {
            return context.getRedundancyManager().isActive() ? NOTSTARTED : INACTIVE;
        }
        else if (moduleHook.isLicenseExpired()) {
            return DEMO_EXPIRED;
        }

        ProfileStatus status;
        switch (callManager.getState()) {
            case ERRORED:
                status = new ProfileStatus(ProfileStatus.State.Errored, LocalizedString.createRaw(callManager.getError()));
                break;
            case REGISTERING:
                status = REGISTERING;
                break;
            case REGISTERED:
                status = REGISTERED;
                break;
            default:
                status = ProfileStatus.UNKNOWN;
                break;
        }

        return status;
    }

    public void onRedundancyStateChanged(RedundancyState newState) {
        switch (newState.getActivityLevel()) {
            case Active:
                startupInternal();
                break;
            case Cold:
            case Warm:
                shutdownInternal();
                break;
            default:
                break;
        }
    }

    public void startupInternal() {
        synchronized (startupShutdownLock) {
            if (callManager != null) {
                return; // already started
            }

            try {
                callManager = new CallManager(
                    config,
                    moduleHook.getVoiceDir(),
                    new PeersConfig(config, context));
                callManager.startup();
                logger.info("Sip notification profile started successfully.");
            }
            catch (Exception e) {
                logger.error("Error starting voice notification profile.", e);
                callManager = null;
            }
        }
    }

    public synchronized void shutdownInternal() {
        synchronized (startupShutdownLock) {
            if (callManager != null) {
                callManager.shutdown();
                callManager = null;
            }
            logger.info("Sip notification profile stopped successfully.");
        }
    }

    @Override
    public void onStartup() {
        if (context.getRedundancyManager().isActive()) {
            startupInternal();
        }

        synchronized (redundancyLock) {
            redundancyStateListener = new RedundancyStateListener() {
                @Override
                public void redundancyStateChanged(RedundancyState newState) {
                    SipNotificationProfile.this.onRedundancyStateChanged(newState);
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
        synchronized (redundancyLock) {
            if (redundancyStateListener != null) {
                context.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);
                redundancyStateListener = null;
            }
        }

        shutdownInternal();
    }

    public void setContextMap(Map<String, String> contextMap) {
        if (contextMap != null) {
            MDC.setContextMap(contextMap);
        }
        else {
            MDC.clear();
        }
    }

    @Override
    public void sendNotification(NotificationContext notificationContext) {
        if (!canNotify()) {
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG,
                "Cannot execute notification for profile '%s', the profile is currently in an errored state, or the demo is expired."
                    .formatted(name));
            notificationContext.notificationFailed(new LocalizedString("sip.Failure.CannotAccept"));
        }
        else {
            NotificationJob job = new NotificationJob(
                context,
                notificationContext,
                moduleHook.getAlarmScriptFactory(),
                name,
                auditProfile,
                config.getVoiceRate());

            if (job.getTotalUsers() == 0) {
                logger.warnf("No on-call users found for notification message.");
                notificationContext.notificationDone();
            }
            else {
                callManager.queueJob(job);
            }
        }
    }

    protected boolean canNotify() {
        return callManager != null && callManager.getState() != CallManager.CMState.ERRORED && !moduleHook.isLicenseExpired();
    }
}
