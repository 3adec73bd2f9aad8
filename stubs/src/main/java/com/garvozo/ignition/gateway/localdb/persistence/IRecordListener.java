// Stand-in for the gateway host (com.garvozo.ignition): told when records of a type are added, updated or deleted.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

public interface IRecordListener<R extends PersistentRecord> {
    void recordAdded(R record);

    void recordUpdated(R record);

    void recordDeleted(KeyValue key);
}
