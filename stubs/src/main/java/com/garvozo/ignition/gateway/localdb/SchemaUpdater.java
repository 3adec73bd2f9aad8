// Stand-in for the gateway host (com.garvozo.ignition): creates the internal database's tables for record types.
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.stream.Collectors;

import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SRecordMeta;

public class SchemaUpdater {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.InternalDB");
    private final PersistenceInterface persistence;

    public SchemaUpdater(PersistenceInterface persistence) {
        this.persistence = persistence;
    }

    /** Creates the tables that do not exist yet. */
    public void updatePersistentRecords(SRecordMeta<?>... metas) {
        for (SRecordMeta<?> meta : metas) {
            if (persistence.getDataSet().createTable(meta)) {
                LOG.debugf("CREATE TABLE %s (%s)", meta.getTableName(), meta.getFieldMetas().stream()
                    .filter(f -> f instanceof SFieldScalar)
                    .map(f -> f.getFieldName() + " " + ((SFieldScalar) f).defaultSqlDataType())
                    .collect(Collectors.joining(", ")));
            }
        }
    }
}
