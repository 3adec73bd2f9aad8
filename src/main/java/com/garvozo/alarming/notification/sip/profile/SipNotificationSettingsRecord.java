/*
 * Persists the SIP voice notification settings as a local database record and hands them to the
 * call manager through typed getters. The static field descriptors define the stored columns and
 * their defaults. The categories group those fields on the settings form. The static block then
 * adjusts that form: it hides some fields, picks editors and checks the outbound proxy syntax. The
 * local and public bind addresses can be overridden by JVM system properties, and the getters and
 * the form editors read the same property keys, so the form shows what the getters return while a
 * property is set.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.call.CallManagerSettings;
import com.garvozo.alarming.notification.sip.profile.web.EnvOverrideTextFieldSource;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;

import net.sourceforge.peers.sip.syntaxencoding.SipURI;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

@Deprecated(since = "8.3.0")
public class SipNotificationSettingsRecord extends PersistentRecord implements CallManagerSettings {
    /**
     * System property whose non-blank value replaces the stored LocalAddress in getLocalAddress
     * and locks that field's form editor.
     */
    public static final String ENV_LOCAL_BIND = "ignition.voice.localbindaddr";

    /**
     * Same override as ENV_LOCAL_BIND, applied to PublicAddress.
     */
    public static final String ENV_PUBLIC_BIND = "ignition.voice.publicbindaddr";

    /**
     * Default handed to System.getProperty so that an unset property can be told apart from a set
     * one.
     */
    private static final String ENV_NONE = "__none__";

    public static final RecordMeta<SipNotificationSettingsRecord> META =
            new RecordMeta<>(SipNotificationSettingsRecord.class, "SipNotificationSettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final LongField ProfileId = new LongField(META, "ProfileId");

    /**
     * Profile reference resolved through the ProfileId column; the static block hides it from the
     * form.
     */
    public static final ReferenceField<AlarmNotificationProfileRecord> Profile =
            new ReferenceField<>(META, AlarmNotificationProfileRecord.META, "Profile", ProfileId);

    public static final LongField AuditProfileId = new LongField(META, "AuditProfileId");

    /**
     * Audit profile reference resolved through AuditProfileId and read by getAuditProfileName.
     */
    public static final ReferenceField<AuditProfileRecord> AuditProfile =
            new ReferenceField<>(META, AuditProfileRecord.META, "AuditProfile", AuditProfileId);

    public static final StringField Host = new StringField(META, "Host");

    public static final StringField Username = new StringField(META, "Username");

    public static final StringField Password = new StringField(META, "Password");

    public static final StringField AuthId = new StringField(META, "AuthId");

    public static final StringField OutboundProxy = new StringField(META, "OutboundProxy");

    /**
     * 5060 is the standard SIP signalling port.
     */
    public static final IntField SipPort = new IntField(META, "SipPort").setDefault(5060);

    public static final IntField RtpPort = new IntField(META, "RtpPort").setDefault(8000);

    public static final StringField LocalAddress = new StringField(META, "LocalAddress");

    public static final StringField BackupLocalAddress = new StringField(META, "BackupLocalAddress");

    public static final StringField PublicAddress = new StringField(META, "PublicAddress");

    public static final IntField MaxQueue = new IntField(META, "MaxQueue").setDefault(10);

    public static final IntField MaxWait = new IntField(META, "MaxWait").setDefault(10);

    /**
     * Returned unchanged by getMaxCallLifetimeMin.
     */
    public static final IntField MaxCallDuration = new IntField(META, "MaxCallDuration").setDefault(5);

    public static final BooleanField UseFairScheduling = new BooleanField(META, "UseFairScheduling").setDefault(false);

    /**
     * Returned unchanged by getAnswerTimeoutSec.
     */
    public static final IntField AnswerTimeout = new IntField(META, "AnswerTimeout").setDefault(60);

    public static final EnumField<TTSSpeed> VoiceRate =
            new EnumField<>(META, "VoiceRate", TTSSpeed.class).setDefault(TTSSpeed.Normal);

    public static final BooleanField MediaDebugEnabled =
            new BooleanField(META, "MediaDebugEnabled").setDefault(false);

    /**
     * Each category gathers the listed fields under one heading resource key on the settings form.
     */
    static final Category VoipGateway =
            new Category("SipNotificationSettingsRecord.Category.VoipGateway", 1).include(Host,
                    Username,
                    Password,
                    OutboundProxy);

    static final Category CallSettings = new Category("SipNotificationSettingsRecord.Category.CallSettings", 25)
            .include(AnswerTimeout,
                    MaxQueue,
                    MaxWait,
                    MaxCallDuration,
                    UseFairScheduling,
                    VoiceRate);

    static final Category Auditing =
            new Category("SipNotificationSettingsRecord.Category.Audit", 30).include(AuditProfile);

    static final Category Advanced = new Category("SipNotificationSettingsRecord.Category.Advanced", 100, true)
            .include(AuthId, SipPort, RtpPort, LocalAddress, BackupLocalAddress, PublicAddress,
                    MediaDebugEnabled);

    static {
        // These four fields keep their stored or default values but are not shown for editing.
        Profile.getFormMeta().setVisible(false);
        MaxQueue.getFormMeta().setVisible(false);
        MaxWait.getFormMeta().setVisible(false);
        UseFairScheduling.getFormMeta().setVisible(false);

        // The password is edited through the shared password editor instead of a plain text field.
        Password.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());

        // Both editors use the same property keys as the getters, so a set property is displayed
        // in the form and the field is disabled; 30 is passed on as the text field size.
        LocalAddress.getFormMeta().setEditorSource(new EnvOverrideTextFieldSource(30, ENV_LOCAL_BIND));
        PublicAddress.getFormMeta().setEditorSource(new EnvOverrideTextFieldSource(30, ENV_PUBLIC_BIND));

        // Make a best effort to validate _some of_ the settings syntax.
        OutboundProxy.getFormMeta().addValidator(new IValidator<String>() {
            public void validate(IValidatable<String> validatable) {
                String v = validatable.getValue();

                try {
                    // A blank proxy returns without error, so the setting stays optional.
                    if (StringUtils.isBlank(v)) {
                        // Allowed at the moment.
                        return;
                    }

                    // The scheme check ignores case, so a value already starting with "SIP:" is
                    // kept as is, and any other value gets "sip:" prepended. Users may therefore
                    // enter the proxy without a scheme.
                    if (!v.toLowerCase().startsWith("sip:")) {
                        v = "sip:" + v;
                    }

                    // The value is parsed only to see whether SipURI throws; the result is
                    // discarded and the prefixed text is never stored.
                    new SipURI(v);
                } catch (Exception e) {
                    // Any parse exception is logged and turned into a form validation error via a
                    // resource key, which keeps the invalid value from being accepted.
                    LogManager.getLogger(getClass()).error("Error parsing outbound proxy setting.", e);
                    validatable.error(new ValidationError(this).addKey("SipNotificationSettingsRecord.Errors"
                            + ".InvalidProxySyntax"));
                }
            }
        });
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Fixed at one, whatever settings are stored.
     */
    public int getMaxConcurrency() {
        return 1;
    }

    public String getUsername() {
        return getString(Username);
    }

    public String getAuthId() {
        return getString(AuthId);
    }

    public String getPassword() {
        return getString(Password);
    }

    public String getHost() {
        return getString(Host);
    }

    public SipURI getOutboundProxy() {
        // The stored text is parsed on each call; the stored string itself is not rewritten.
        return SipURI.parseSafe(getString(OutboundProxy));
    }

    public void setOutboundProxy(String value) {
        setString(OutboundProxy, value);
    }

    public int getSipPort() {
        return getInt(SipPort);
    }

    public int getRtpPort() {
        return getInt(RtpPort);
    }

    public String getLocalAddress() {
        // The property wins only when it is set and not blank. For example, an unset property, or
        // one set to spaces, falls back to the stored LocalAddress.
        String env = System.getProperty(ENV_LOCAL_BIND, ENV_NONE);

        if (!ENV_NONE.equals(env) && !StringUtils.isBlank(env)) {
            return env;
        } else {
            return getString(LocalAddress);
        }
    }

    public String getBackupLocalAddress() {
        // Unlike the primary and public addresses, the backup address has no system property
        // override.
        return getString(BackupLocalAddress);
    }

    public String getPublicAddress() {
        // Same override rule as getLocalAddress, keyed by ENV_PUBLIC_BIND.
        String env = System.getProperty(ENV_PUBLIC_BIND, ENV_NONE);

        if (!ENV_NONE.equals(env) && !StringUtils.isBlank(env)) {
            return env;
        } else {
            return getString(PublicAddress);
        }
    }

    @Override
    public int getMaxCallLifetimeMin() {
        return getInt(MaxCallDuration);
    }

    public TTSSpeed getVoiceRate() {
        return getEnum(VoiceRate);
    }

    public boolean isMediaDebugEnabled() {
        return getBoolean(MediaDebugEnabled);
    }

    @Override
    public int getAnswerTimeoutSec() {
        return getInt(AnswerTimeout);
    }

    public String getAuditProfileName() {
        // Yields null when no referenced audit profile is found; otherwise yields that profile's
        // name.
        AuditProfileRecord rec = findReference(AuditProfile);

        return rec == null ? null : rec.getName();
    }
}
