// Stand-in for the gateway host (com.garvozo.ignition): a session on the internal database, for reading records.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SDataSet;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class PersistenceSession implements AutoCloseable {
    private final SDataSet dataSet;
    private volatile boolean open = true;

    public PersistenceSession(SDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public <T extends SRecordInstance> List<T> query(SQuery<T> query) {
        if (!open) {
            throw new IllegalStateException("The persistence session is closed");
        }
        return dataSet.query(query);
    }

    @Override
    public void close() {
        open = false;
    }
}
