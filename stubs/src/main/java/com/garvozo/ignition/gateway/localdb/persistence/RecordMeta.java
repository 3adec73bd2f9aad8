// Stand-in for the gateway host (com.garvozo.ignition): a record type of the internal database, with its listeners.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import simpleorm.dataset.SRecordMeta;

public class RecordMeta<R extends PersistentRecord> extends SRecordMeta<R> {
    private final List<IRecordListener<R>> listeners = new CopyOnWriteArrayList<>();

    /** Also adds the bundle named after the record class (field names, categories, defaults). */
    public RecordMeta(Class<R> recordClass, String tableName) {
        super(recordClass, tableName);
        BundleUtil.get().addBundle(recordClass);
    }

    public void addRecordListener(IRecordListener<R> listener) {
        listeners.add(listener);
    }

    public void removeRecordListener(IRecordListener<R> listener) {
        listeners.remove(listener);
    }

    public void fireRecordAdded(R record) {
        listeners.forEach(l -> l.recordAdded(record));
    }

    public void fireRecordUpdated(R record) {
        listeners.forEach(l -> l.recordUpdated(record));
    }

    public void fireRecordDeleted(KeyValue key) {
        listeners.forEach(l -> l.recordDeleted(key));
    }
}
