/*
 * Defines the call-script configuration resource, whose thirteen nullable text fragments make up
 * what a call reads to a notification recipient, and registers it with the gateway configuration
 * system. The companion registers the message bundle first. It then builds META, which ties the
 * resource type to REST routes, an OpenAPI schema and an action set. The create action rejects the
 * whole batch unless every resource name is an available language tag below the root; otherwise it
 * hands the requests to the default create. DefaultScripts builds configs from bundle defaults for
 * five fixed locales.
 */
package com.garvozo.alarming.notification.sip.profile

import com.garvozo.alarming.notification.sip.SipLocaleUtils
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ConfigurationManager
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.config.actions.DefaultResourceActions
import com.garvozo.ignition.gateway.config.actions.ResourceAction
import com.garvozo.ignition.gateway.config.actions.StatefulModificationResponse
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValueKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.TitleKey
import java.util.Locale

/**
 * Resource defining the text of the call scripts read to notification recipients.
 *
 * @constructor create a new, empty instance of the config
 *
 * @property greeting the text for the introduction of the call given to the recipient
 * @property challenge the text asking the recipient to answer the challenge
 * @property nonChallenge the replacement text for challenges, when no challenges are required
 * @property invalidPin a message indicating that an incorrect PIN has been entered by the recipient
 * @property summary the header text read before the message of the alarm
 * @property activeMessage text read with the alarm active information
 * @property clearMessage text read with the alarm cleared information
 * @property option1 the text offering the first option
 * @property ackConf the confirmation read after an acknowledgement
 * @property option2 the text offering the second option
 * @property ignoreConf the confirmation read after an alarm is ignored
 * @property option3 the text offering the third option
 * @property closing the text read at the end of the call
 */
data class CallScriptConfig(
    @IsNullable
    @TitleKey("CallScriptConfig.Greeting.Name")
    @DescriptionKey("CallScriptConfig.Greeting.Desc")
    @DefaultValueKey("CallScriptConfig.Greeting.Default")
    val greeting: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.Challenge.Name")
    @DescriptionKey("CallScriptConfig.Challenge.Desc")
    @DefaultValueKey("CallScriptConfig.Challenge.Default")
    val challenge: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.NonChallenge.Name")
    @DescriptionKey("CallScriptConfig.NonChallenge.Desc")
    @DefaultValueKey("CallScriptConfig.NonChallenge.Default")
    val nonChallenge: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.InvalidPin.Name")
    @DescriptionKey("CallScriptConfig.InvalidPin.Desc")
    @DefaultValueKey("CallScriptConfig.InvalidPin.Default")
    val invalidPin: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.Summary.Name")
    @DescriptionKey("CallScriptConfig.Summary.Desc")
    @DefaultValueKey("CallScriptConfig.Summary.Default")
    val summary: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.ActiveMessage.Name")
    @DescriptionKey("CallScriptConfig.ActiveMessage.Desc")
    @DefaultValueKey("CallScriptConfig.ActiveMessage.Default")
    val activeMessage: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.ClearMessage.Name")
    @DescriptionKey("CallScriptConfig.ClearMessage.Desc")
    @DefaultValueKey("CallScriptConfig.ClearMessage.Default")
    val clearMessage: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.Option1.Name")
    @DescriptionKey("CallScriptConfig.Option1.Desc")
    @DefaultValueKey("CallScriptConfig.Option1.Default")
    val option1: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.AckConf.Name")
    @DescriptionKey("CallScriptConfig.AckConf.Desc")
    @DefaultValueKey("CallScriptConfig.AckConf.Default")
    val ackConf: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.Option2.Name")
    @DescriptionKey("CallScriptConfig.Option2.Desc")
    @DefaultValueKey("CallScriptConfig.Option2.Default")
    val option2: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.IgnoreConf.Name")
    @DescriptionKey("CallScriptConfig.IgnoreConf.Desc")
    @DefaultValueKey("CallScriptConfig.IgnoreConf.Default")
    val ignoreConf: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.Option3.Name")
    @DescriptionKey("CallScriptConfig.Option3.Desc")
    @DefaultValueKey("CallScriptConfig.Option3.Default")
    val option3: String? = null,
    @IsNullable
    @TitleKey("CallScriptConfig.Closing.Name")
    @DescriptionKey("CallScriptConfig.Closing.Desc")
    @DefaultValueKey("CallScriptConfig.Closing.Default")
    val closing: String? = null,
) {
    // Companion members initialize in declaration order, so the bundle is registered before META
    // evaluates DEFAULT and reads strings from it.
    companion object {

        /**
         * If this block moved below META, building the default config would look up keys before
         * their bundle is added.
         */
        init { BundleUtil.get().addBundle(CallScriptConfig::class.java) }

        private const val API_TAG_NAME = "call-script"
        private const val API_GROUP = "Call Script"

        /**
         * Built once, when the companion initializes, from every locale the JVM reports; the Set
         * drops locales that normalize to the same tag.
         */
        private val AVAILABLE_LANGUAGE_TAGS =
            Locale.getAvailableLocales().map(SipLocaleUtils::localeToNormalizedLanguageTag).toSet()

        /**
         * Locale has no constant for Spanish. This one has language "es" and no country, so only
         * an equal locale matches it in DefaultScripts.get.
         */
        private val SPANISH = Locale("es")

        @JvmField val RESOURCE_TYPE = ResourceType("com.garvozo.sip-notification", "script-settings")

        @JvmField
        val META: ResourceTypeMeta<CallScriptConfig> =
            ResourceTypeMeta.newBuilder(CallScriptConfig::class.java).apply {
                resourceType(RESOURCE_TYPE)
                categoryName(API_GROUP)
                // DEFAULT is read once here, so the registered default is the English config built
                // at class initialization.
                defaultConfig(DEFAULT)
                buildRouteDelegate { routes ->
                    routes.apply {
                        openApiGroupName(API_GROUP)
                        openApiTagName(API_TAG_NAME)
                        configSchema(CallScriptConfig::class.java)
                    }
                }
                buildActionSet { actionSet ->
                    actionSet.apply {
                        create(Actions.Create)
                        rename(null)
                    }
                }
            }.build()

        /**
         * Each read calls defaultConfigFor again and returns a new instance rebuilt from the
         * bundle; nothing is cached.
         */
        @JvmStatic
        val DEFAULT get() = DefaultScripts.english

        /**
         * The keys passed in are the same ones named by the DefaultValueKey annotations on the
         * constructor parameters.
         */
        private fun bundleDefault(locale: Locale, key: String): String =
            BundleUtil.get().getString(locale, key)

        /**
         * Arguments are positional and all are String?, so their order must follow the constructor
         * exactly; swapping two lines would compile and silently swap those two fields.
         */
        private fun defaultConfigFor(locale: Locale): CallScriptConfig =
            CallScriptConfig(
                bundleDefault(locale, "CallScriptConfig.Greeting.Default"),
                bundleDefault(locale, "CallScriptConfig.Challenge.Default"),
                bundleDefault(locale, "CallScriptConfig.NonChallenge.Default"),
                bundleDefault(locale, "CallScriptConfig.InvalidPin.Default"),
                bundleDefault(locale, "CallScriptConfig.Summary.Default"),
                bundleDefault(locale, "CallScriptConfig.ActiveMessage.Default"),
                bundleDefault(locale, "CallScriptConfig.ClearMessage.Default"),
                bundleDefault(locale, "CallScriptConfig.Option1.Default"),
                bundleDefault(locale, "CallScriptConfig.AckConf.Default"),
                bundleDefault(locale, "CallScriptConfig.Option2.Default"),
                bundleDefault(locale, "CallScriptConfig.IgnoreConf.Default"),
                bundleDefault(locale, "CallScriptConfig.Option3.Default"),
                bundleDefault(locale, "CallScriptConfig.Closing.Default"),
            )
    }

    object Actions {
        object Create : ResourceAction.Create {
            /**
             * This is the default create implementation, kept to do the actual creation once
             * validation passes.
             */
            private val fallback = DefaultResourceActions.Create()

            override fun create(
                configManager: ConfigurationManager,
                changes: List<ResourceAction.CreateRequest>,
                context: ResourceAction.ContextObject
            ): StatefulModificationResponse {
                // only non-root resources named after an available language tag may be created
                val illegalRequests = changes.filterNot {
                    // The predicate describes a legal request, and filterNot keeps the rest: a
                    // request at the root path is illegal whatever its name, as is one whose name
                    // is not in AVAILABLE_LANGUAGE_TAGS.
                    !it.path().path.isRoot && it.path().name in AVAILABLE_LANGUAGE_TAGS
                }

                // The check is all-or-nothing: with three requests of which one is illegal, none
                // are created. The message lists every illegal request, each formatted by
                // QuotedRequestName and joined with ", ".
                if (illegalRequests.isNotEmpty()) {
                    return StatefulModificationResponse.Failure(
                        IllegalArgumentException(
                            "Cannot create Call Script for the given illegal locale names: " +
                                    illegalRequests.joinToString(", ", transform = QuotedRequestName)
                        )
                    )
                }

                // An empty changes list yields no illegal requests and so also reaches the
                // fallback.
                return fallback.create(configManager, changes, context)
            }
        }
    }

    // Every property getter here builds a new config on each access; only all and locales are
    // computed once.
    object DefaultScripts {
        @JvmStatic
        val english get() = defaultConfigFor(Locale.ENGLISH)

        @JvmStatic
        val spanish get() = defaultConfigFor(SPANISH)

        @JvmStatic
        val french get() = defaultConfigFor(Locale.FRENCH)

        @JvmStatic
        val italian get() = defaultConfigFor(Locale.ITALIAN)

        val german get() = defaultConfigFor(Locale.GERMAN)

        /**
         * Matching uses Locale equality, so Locale.US (language "en", country "US") is not equal
         * to Locale.ENGLISH and throws IllegalArgumentException. Callers with regional locales
         * must reduce them to a bare language first.
         */
        @JvmStatic
        operator fun get(locale: Locale) =
            when (locale) {
                Locale.ENGLISH -> english
                SPANISH -> spanish
                Locale.FRENCH -> french
                Locale.ITALIAN -> italian
                Locale.GERMAN -> german
                else -> throw IllegalArgumentException("No default exists for locale \"$locale\"")
            }

        /**
         * Evaluated once, when DefaultScripts initializes, so this list is a snapshot in the order
         * English, Spanish, French, Italian, German.
         */
        @JvmStatic
        val all = listOf(english, spanish, french, italian, german)

        /**
         * These are the five locales that get accepts. setOf keeps insertion order, which differs
         * from the order of all, so positions in the two collections do not line up.
         */
        @JvmStatic
        val locales: Set<Locale> =
            setOf(
                Locale.ENGLISH,
                Locale.FRENCH,
                Locale.ITALIAN,
                SPANISH,
                Locale.GERMAN,
            )
    }
}
