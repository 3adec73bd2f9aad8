package com.garvozo.alarming.notification.sip.profile

import com.garvozo.alarming.notification.sip.SipLocaleUtils
import com.garvozo.ignition.common.JsonUtilities
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.LastModification
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.config.migration.MigrationContext
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext

import simpleorm.dataset.SQuery
import simpleorm.dataset.SRecordInstance
import simpleorm.dataset.SRecordMeta
import simpleorm.dataset.SSelectMode

class CallScriptMigrationStrategy : IdbMigrationStrategy {
    override fun getStrategyName(): String = "Call Script Migrator"

    override fun getRecordMetas(): List<SRecordMeta<out SRecordInstance>> = listOf(ScriptSettingsRecord.META)

    override fun migrate(context: MigrationContext): IdbMigrationStrategy.MigrationResult {
        val query = SQuery(ScriptSettingsRecord.META, SSelectMode.SALL)
        val scripts = context.persistenceSession.query(query)

        // Keyed by normalized language tag; only the first record per locale is migrated
        val resources = mutableMapOf<String, ChangeOperation.CreateResourceOperation>()

        for (record in scripts!!) {
            val locale = record.locale
            val languageTag = SipLocaleUtils.localeToNormalizedLanguageTag(locale)

            // The check comes before the record is encoded, so only the first record for each
            // normalized tag is migrated. Later ones are logged and skipped, since each would
            // target the same resource path.
            if (languageTag in resources) {
                context.log.strategyMessage(
                    "Skipping ScriptSettingsRecord with duplicate locale: locale=$locale, id=${record.id}"
                )
                continue
            }

            val encodingContext = RecordEncodingContext(context, record)

            // Use a deterministic json object to ensure ordering of fields persists
            val jsonObj = encoder.encodeRecord(encodingContext)
                .let(JsonUtilities::createDeterministicCopy)
            val serializedJson = GSON.toJson(jsonObj)

            val resource = Resource.newBuilder().apply {
                setResourceCollectionName("core")
                setResourcePath(CallScriptConfig.RESOURCE_TYPE.childPath(languageTag))
                putData("config.json", serializedJson)
            }

            // This throws if normalization returned null for this locale.
            resources[languageTag!!] =
                ChangeOperation.newCreateOp(LastModification.update(resource.build(), "8.3-migration"))
        }

        // mutableMapOf keeps insertion order, so the operations follow the order in which each
        // locale was first seen.
        return IdbMigrationStrategy.MigrationResult(
            resources.values.toList(),
            tableNames
        )
    }

    companion object {
        private val GSON = GsonBuilder().apply {
            setPrettyPrinting()
            // Null fields are still written as keys rather than dropped.
            serializeNulls()
        }.create()

        /**
         * Locale is left out of config.json because it is carried by the resource path. Voice is
         * not written either.
         */
        private val encoder = DefaultRecordEncodingDelegate.newBuilder().apply {
            ignoreField(
                ScriptSettingsRecord.Locale,
                ScriptSettingsRecord.Voice
            )
        }.build()
    }
}
