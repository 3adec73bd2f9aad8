// Stand-in for the gateway host (com.garvozo.ignition): turns records of the internal DB into config resources.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;

import java.util.List;

import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;

public interface IdbMigrationStrategy {
    String getStrategyName();

    /** The record types the strategy reads. */
    List<SRecordMeta<? extends SRecordInstance>> getRecordMetas();

    MigrationResult migrate(MigrationContext context) throws Exception;

    /** The tables of the record types. */
    default List<String> getTableNames() {
        return getRecordMetas().stream().map(SRecordMeta::getTableName).toList();
    }

    /** The resource changes to apply, and the tables they come from. */
    record MigrationResult(List<? extends ChangeOperation> operations, List<String> tableNames) {
    }
}
