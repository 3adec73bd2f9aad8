/*
 * Defines the SIP voice notification profile type for the gateway's alarm notification system. The
 * constructor fixes the type id and name keys, registers the resource bundle and declares the
 * audit profile reference. The gateway then calls validate on submitted settings and
 * createNewProfile to build a SipNotificationProfile that shares this object's module hook. The
 * remaining methods supply default settings, the web configuration form and a details menu action.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileExtensionPoint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.ValidationUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Extension point to define Voice notifications
 */
public class SipNotificationProfileExtensionPoint
    extends AlarmNotificationProfileExtensionPoint<SipNotificationProfileConfig> {

    /**
     * Passed to super as the extension point id and reused as the type id of the web form, so both
     * places always name the same type.
     */
    public static final String TYPE_ID = "SipNotification";

    /**
     * Static and shared by all instances; only the details menu action uses it, to locate the
     * React component script.
     */
    private static final SystemJsModule jsModule =
        new SystemJsModule("com.garvozo.phone-notification", "/res/sip/js/web-ui/voice-notification.js");

    /**
     * Handed unchanged to every profile that createNewProfile builds, so all profiles of this type
     * share one hook.
     */
    SipModuleHook moduleHook;

    public SipNotificationProfileExtensionPoint(SipModuleHook moduleHook) {
        super(TYPE_ID, "sip.ProfileType.Name", "sip.ProfileType.Desc", SipNotificationProfileConfig.class);
        this.moduleHook = moduleHook;

        BundleUtil.get().addBundle(SipNotificationProfileConfig.class);

        // Links the config's auditProfile name to audit profile resources, matched
        // case-sensitively; when the reference value changes, the setter writes the new name back
        // into the config.
        addReferenceProperty("auditProfile",
            c -> c.value(SipNotificationProfileConfig::getAuditProfile)
                .caseSensitive(true)
                .targetType(AuditProfileType.RESOURCE_TYPE)
                .onUpdate(SipNotificationProfileConfig::setAuditProfile));
    }

    @Override
    public AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
        SipNotificationProfileConfig settings
    ) throws Exception {
        // Builds a fresh profile on each call; any exception from the profile constructor
        // propagates to the caller through the throws clause.
        return new SipNotificationProfile(moduleHook, context, resource, settings);
    }

    public Optional<SipNotificationProfileConfig> defaultSettings() {
        // Always present, and returns the shared DEFAULT constant itself rather than building a
        // new config.
        return Optional.of(SipNotificationProfileConfig.DEFAULT);
    }


    @Override
    protected void validate(@Nullable SipNotificationProfileConfig config, ValidationErrors.Builder errors) {
        // A null config yields a single message and returns early, so the nested getters below
        // never run on null.
        if (config == null) {
            errors.addMessage("Settings cannot be null");
            return;
        }

        SipNotificationProfileConfig.VoipGateway voipGateway = config.getVoipGateway();
        // Each settings group may be absent; an absent group is skipped, so only the groups
        // present get checked.
        if (voipGateway != null) {
            ValidationUtils.checkValidHostnameOrNull(errors, "voipGateway.host", voipGateway.getHost());
        }

        SipNotificationProfileConfig.CallSettings callSettings = config.getCallSettings();
        if (callSettings != null) {
            // All four checks run even after one fails, so every bad field is reported, each under
            // its dotted path such as "callSettings.maxQueue".
            ValidationUtils.checkPositive(errors, "callSettings.answerTimeout", callSettings.getAnswerTimeout());
            ValidationUtils.checkPositive(errors, "callSettings.maxQueue", callSettings.getMaxQueue());
            ValidationUtils.checkPositive(errors, "callSettings.maxWait", callSettings.getMaxWait());
            ValidationUtils.checkPositive(errors, "callSettings.maxCallDuration", callSettings.getMaxCallDuration());
        }

        SipNotificationProfileConfig.Advanced advanced = config.getAdvanced();
        if (advanced != null) {
            ValidationUtils.checkValidPort(errors, "advanced.sipPort", advanced.getSipPort());
            ValidationUtils.checkValidPort(errors, "advanced.rtpPort", advanced.getRtpPort());
            // Only the three address fields use the OrNull checks, so a null address is accepted
            // here while both ports always go through checkValidPort.
            ValidationUtils.checkValidInetAddressOrNull(errors, "advanced.localAddress", advanced.getLocalAddress());
            ValidationUtils.checkValidInetAddressOrNull(errors, "advanced.backupLocalAddress",
                advanced.getBackupLocalAddress());
            ValidationUtils.checkValidInetAddressOrNull(errors, "advanced.publicAddress",
                advanced.getPublicAddress());
        }
    }

    /**
     * The type argument is ignored; every component type receives the same form, built from
     * schemas of the base and SIP config classes.
     */
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        return Optional.of(new ExtensionPointResourceForm(
            AlarmNotificationProfileConfig.RESOURCE_TYPE,
            "Alarm Notification Profile",
            TYPE_ID,
            SchemaUtil.fromType(AlarmNotificationProfileConfig.class),
            SchemaUtil.fromType(SipNotificationProfileConfig.class),
            Set.of("ADVANCED")
        ));
    }

    public List<MenuAction> getMenuActions() {
        return List.of(
            new MenuAction(
                "View Details",
                "View details of a specific voice notification configuration",
                new ReactComponentInfo(
                    "VoiceNotificationDetails",
                    jsModule
                )
            )
        );
    }
}
