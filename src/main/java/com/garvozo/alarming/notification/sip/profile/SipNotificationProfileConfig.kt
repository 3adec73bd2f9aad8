/*
 * Holds the settings of a SIP notification profile as three nullable sections (gateway, call
 * settings, advanced) plus an optional audit profile reference, with annotations carrying each
 * field's form label, category, default and bounds. The getters flatten the sections into single
 * values and fall back to the matching section of DEFAULT when a section is null. Two of them let
 * JVM system properties override the bind addresses. The class satisfies CallManagerSettings
 * through getAnswerTimeoutSec and getMaxCallLifetimeMin. All properties are vals, so
 * setAuditProfile builds a new instance instead of changing this one.
 */
package com.garvozo.alarming.notification.sip.profile

import com.garvozo.alarming.notification.sip.call.CallManagerSettings
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ExampleValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.gateway.services.tts.TTSSpeed
import com.garvozo.ignition.gateway.web.nav.FormFieldType

import net.sourceforge.peers.sip.syntaxencoding.SipURI

/**
 * Configuration settings for SIP notification profiles.
 */
data class SipNotificationProfileConfig(
    @DescriptionKey("SipNotificationProfileConfig.Category.VoipGateway")
    val voipGateway: VoipGateway? = VoipGateway(),
    
    @DescriptionKey("SipNotificationProfileConfig.Category.CallSettings")
    val callSettings: CallSettings? = CallSettings(),

    @DescriptionKey("SipNotificationProfileConfig.Category.Advanced")
    val advanced: Advanced? = Advanced(),

    @FormCategory("AUDITING")
    @Label("Audit Profile")
    @FormReferenceType("ignition/audit-profile")
    @FormField(FormFieldType.REFERENCE)
    @DescriptionKey("SipNotificationProfileConfig.AuditProfile.Desc")
    @DefaultValue("null")
    @IsNullable
    val auditProfile: String? = null
) : CallManagerSettings {

    /**
     * Each getter reads from its own section first; if the section or the value is null, it uses
     * DEFAULT's section, which the companion builds from the no-argument constructor, so the `!!`
     * holds. For nullable gateway fields the fallback is also null, so a missing voipGateway
     * yields null host, username, password and proxy.
     */
    fun getHost(): String? = voipGateway?.host ?: DEFAULT.voipGateway!!.host
    fun getUsername(): String? = voipGateway?.username ?: DEFAULT.voipGateway!!.username
    fun getPassword(): SecretConfig? = voipGateway?.password ?: DEFAULT.voipGateway!!.password
    fun getOutboundProxy(): String? = voipGateway?.outboundProxy ?: DEFAULT.voipGateway!!.outboundProxy
    /**
     * Passes the resolved proxy string, which may be null, to SipURI.parseSafe instead of a plain
     * parse.
     */
    fun getOutboundProxySafe(): SipURI? = SipURI.parseSafe(getOutboundProxy())
    /**
     * A null callSettings section resolves through DEFAULT, so this returns 60.
     */
    fun getAnswerTimeout(): Int = callSettings?.answerTimeout ?: DEFAULT.callSettings!!.answerTimeout
    /**
     * Exposes the answer timeout under the name CallManagerSettings requires; the value is in
     * seconds, as the form label states.
     */
    override fun getAnswerTimeoutSec(): Int = getAnswerTimeout()
    fun getMaxQueue(): Int = callSettings?.maxQueue ?: DEFAULT.callSettings!!.maxQueue
    fun getMaxWait(): Int = callSettings?.maxWait ?: DEFAULT.callSettings!!.maxWait
    fun getMaxCallDuration(): Int = callSettings?.maxCallDuration ?: DEFAULT.callSettings!!.maxCallDuration
    /**
     * Maps the max call duration, labelled in minutes, onto the CallManagerSettings lifetime in
     * minutes; with no callSettings section this gives 5.
     */
    override fun getMaxCallLifetimeMin(): Int = getMaxCallDuration()
    fun isUseFairSchedulingEnabled(): Boolean = callSettings?.useFairScheduling ?: DEFAULT.callSettings!!.useFairScheduling
    fun getVoiceRate(): TTSSpeed = callSettings?.voiceRate ?: DEFAULT.callSettings!!.voiceRate

    fun getAuthId(): String? = advanced?.authId ?: DEFAULT.advanced!!.authId
    /**
     * With no advanced section, the ports resolve to 5060 and 8000 from DEFAULT; the form bounds
     * of 1 to 65535 are not checked here.
     */
    fun getSipPort(): Int = advanced?.sipPort ?: DEFAULT.advanced!!.sipPort
    fun getRtpPort(): Int = advanced?.rtpPort ?: DEFAULT.advanced!!.rtpPort
    fun getBackupLocalAddress(): String? = advanced?.backupLocalAddress ?: DEFAULT.advanced!!.backupLocalAddress
    fun isMediaDebugEnabled(): Boolean = advanced?.mediaDebugEnabled ?: DEFAULT.advanced!!.mediaDebugEnabled

    /**
     * A non-blank ignition.voice.localbindaddr system property takes precedence over the stored
     * value, and a blank one is ignored. Unlike the other getters, there is no DEFAULT fallback,
     * so a null advanced section gives null.
     */
    fun getLocalAddress(): String? = System.getProperty(ENV_LOCAL_BIND)?.takeIf { it.isNotBlank() } ?: advanced?.localAddress
    /**
     * Same precedence as getLocalAddress, but uses the public bind property and
     * advanced.publicAddress.
     */
    fun getPublicAddress(): String? = System.getProperty(ENV_PUBLIC_BIND)?.takeIf { it.isNotBlank() } ?: advanced?.publicAddress

    /**
     * Returns a new config that reuses this instance's section objects and replaces only the audit
     * profile; the receiver is unchanged.
     */
    fun setAuditProfile(auditProfile: String?): SipNotificationProfileConfig =
        SipNotificationProfileConfig(
            voipGateway,
            callSettings,
            advanced,
            auditProfile,
        )

    /**
     * Connection details for the VoIP gateway. Every field defaults to null, so a default-built
     * section supplies no host or credentials.
     */
    data class VoipGateway(
        @FormCategory("VOIP GATEWAY SETTINGS")
        @Label("Gateway Address")
        @FormField(FormFieldType.TEXT)
        @DescriptionKey("SipNotificationProfileConfig.Host.Desc")
        @DefaultValue("null")
        @ExampleValue("localhost")
        @IsNullable
        val host: String? = null,

        @FormCategory("VOIP GATEWAY SETTINGS")
        @Label("Username/Account")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("null")
        @ExampleValue("admin")
        @IsNullable
        val username: String? = null,

        @FormCategory("VOIP GATEWAY SETTINGS")
        @Label("Password")
        @FormField(FormFieldType.SECRET)
        @DefaultValue("null")
        @ExampleValue("password")
        @IsNullable
        val password: SecretConfig? = null,

        @FormCategory("VOIP GATEWAY SETTINGS")
        @Label("Outbound Proxy")
        @FormField(FormFieldType.TEXT)
        @DescriptionKey("SipNotificationProfileConfig.OutboundProxy.Desc")
        @DefaultValue("null")
        @ExampleValue("null")
        @IsNullable
        val outboundProxy: String? = null,
    )

    /**
     * Call handling limits, all integers with a form minimum of 0; the constructor defaults (60,
     * 10, 10, 5, false, Normal) match the DefaultValue annotations and are what DEFAULT supplies.
     */
    data class CallSettings(
        @FormCategory("CALL SETTINGS")
        @Label("Answer Timeout (seconds) *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("SipNotificationProfileConfig.AnswerTimeout.Desc")
        @DefaultValue("60")
        @Minimum("0")
        @Required
        val answerTimeout: Int = 60,

        @FormCategory("CALL SETTINGS")
        @Label("Max Queue *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("SipNotificationProfileConfig.MaxQueue.Desc")
        @DefaultValue("10")
        @Minimum("0")
        @Required
        val maxQueue: Int = 10,

        @FormCategory("CALL SETTINGS")
        @Label("Max Wait *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("SipNotificationProfileConfig.MaxWait.Desc")
        @DefaultValue("10")
        @Minimum("0")
        @Required
        val maxWait: Int = 10,

        @FormCategory("CALL SETTINGS")
        @Label("Max Call Duration (minutes) *")
        @FormField(FormFieldType.NUMBER)
        @DescriptionKey("SipNotificationProfileConfig.MaxCallDuration.Desc")
        @DefaultValue("5")
        @Minimum("0")
        @Required
        val maxCallDuration: Int = 5,

        @FormCategory("CALL SETTINGS")
        @Label("Use Fair Scheduling")
        @FormField(FormFieldType.CHECKBOX)
        @DescriptionKey("SipNotificationProfileConfig.UseFairScheduling.Desc")
        @DefaultValue("false")
        @get:JvmName("isUseFairScheduling")
        val useFairScheduling: Boolean = false,

        @FormCategory("CALL SETTINGS")
        @Label("Voice Rate")
        @FormField(FormFieldType.SELECT)
        @DescriptionKey("SipNotificationProfileConfig.VoiceRate.Desc")
        @DefaultValue("Normal")
        val voiceRate: TTSSpeed = TTSSpeed.Normal,
    )

    /**
     * Network and debug options; localAddress and publicAddress are read directly by
     * getLocalAddress and getPublicAddress and can be overridden by system properties.
     */
    data class Advanced(
        @FormCategory("ADVANCED")
        @Label("Authorization Id")
        @FormField(FormFieldType.TEXT)
        @DescriptionKey("SipNotificationProfileConfig.AuthId.Desc")
        @DefaultValue("null")
        @IsNullable
        val authId: String? = null,

        @FormCategory("ADVANCED")
        @Label("SIP Port *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("5060")
        @Minimum("1")
        @Maximum("65535")
        @Required
        val sipPort: Int = 5060,

        @FormCategory("ADVANCED")
        @Label("RTP Port *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("8000")
        @Minimum("1")
        @Maximum("65535")
        @Required
        val rtpPort: Int = 8000,

        @FormCategory("ADVANCED")
        @Label("Local Bind Address")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("null")
        @ExampleValue("localhost")
        @IsNullable
        val localAddress: String? = null,

        @FormCategory("ADVANCED")
        @Label("Backup Bind Address")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("null")
        @ExampleValue("localhost")
        @IsNullable
        val backupLocalAddress: String? = null,

        @FormCategory("ADVANCED")
        @Label("Public Bind Address")
        @FormField(FormFieldType.TEXT)
        @DefaultValue("null")
        @IsNullable
        val publicAddress: String? = null,

        @FormCategory("ADVANCED")
        @Label("Media Debug Enabled")
        @FormField(FormFieldType.CHECKBOX)
        @DescriptionKey("SipNotificationProfileConfig.MediaDebugEnabled.Desc")
        @DefaultValue("false")
        @get:JvmName("isMediaDebugEnabled")
        val mediaDebugEnabled: Boolean = false,
    )

    companion object {
        // Names of the JVM system properties that getLocalAddress and getPublicAddress check
        // before the stored addresses.
        private const val ENV_LOCAL_BIND = "ignition.voice.localbindaddr"
        private const val ENV_PUBLIC_BIND = "ignition.voice.publicbindaddr"

        // Built with every constructor default, so all three sections are non-null; the fallback
        // getters dereference them with `!!`. Passing null for a section here would make those
        // getters throw.
        @JvmField
        val DEFAULT: SipNotificationProfileConfig = SipNotificationProfileConfig()
    }
}
