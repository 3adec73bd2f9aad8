// Stand-in for the gateway host (com.garvozo.ignition): the internal database, kept in memory.
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.List;
import java.util.Objects;

import simpleorm.dataset.SDataSet;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;

public class PersistenceInterface {
    private final SDataSet dataSet = new SDataSet();

    public SDataSet getDataSet() {
        return dataSet;
    }

    public <T extends SRecordInstance> List<T> query(SQuery<T> query) {
        return dataSet.query(query);
    }

    /** The first matching record, null if none. */
    public <T extends SRecordInstance> T queryOne(SQuery<T> query) {
        List<T> result = dataSet.query(query);
        return result.isEmpty() ? null : result.get(0);
    }

    /** A new record with its fields' default values, not saved yet. */
    public <T extends SRecordInstance> T createNew(SRecordMeta<T> meta) {
        T record = dataSet.newRecord(meta);
        for (SFieldMeta f : meta.getFieldMetas()) {
            Object value = f.getUserProperty(PersistentRecord.DEFAULT_VALUE);
            if (value != null) {
                record.setObject(f, value);
            }
        }
        return record;
    }

    /** Inserts or updates the record and tells the record type's listeners; refused if a unique field's value is taken. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save(SRecordInstance record) {
        SRecordMeta<?> meta = record.getMeta();
        boolean added;
        synchronized (dataSet) {
            for (SFieldMeta f : meta.getFieldMetas()) {
                if (Boolean.TRUE.equals(f.getUserProperty(PersistentRecord.UNIQUE)) && record.getObject(f) != null) {
                    for (Object other : dataSet.query(new SQuery(meta).eq(f, record.getObject(f)))) {
                        if (!Objects.equals(((SRecordInstance) other).getLong(meta.getPrimaryKey()),
                            record.getLong(meta.getPrimaryKey()))) {
                            throw new IllegalArgumentException(
                                "Duplicate value '" + record.getObject(f) + "' for unique field " + f);
                        }
                    }
                }
            }
            added = dataSet.save(record);
        }
        if (meta instanceof RecordMeta rm) {
            if (added) {
                rm.fireRecordAdded((PersistentRecord) record);
            } else {
                rm.fireRecordUpdated((PersistentRecord) record);
            }
        }
    }

    /** Deletes the record and tells the record type's listeners (with the record's key). */
    public void deleteRecord(SRecordInstance record) {
        SRecordMeta<?> meta = record.getMeta();
        if (dataSet.delete(record) && meta instanceof RecordMeta<?> rm) {
            rm.fireRecordDeleted(new KeyValue(record.getObject(meta.getPrimaryKey())));
        }
    }

    public PersistenceSession getSession() {
        return new PersistenceSession(dataSet);
    }

    /** A session on the data set a record was read from. */
    public PersistenceSession getSession(SDataSet recordDataSet) {
        return new PersistenceSession(recordDataSet == null ? dataSet : recordDataSet);
    }
}
