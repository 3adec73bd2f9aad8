// Stand-in for the gateway host (com.garvozo.ignition): an audit profile; keeps the records it is given, in memory.
package com.garvozo.ignition.gateway.audit;

import java.util.ArrayList;
import java.util.List;

public class AuditProfile {
    private final List<AuditRecord> records = new ArrayList<>();

    public synchronized void audit(AuditRecord record) {
        records.add(record);
    }

    public synchronized List<AuditRecord> getRecords() {
        return new ArrayList<>(records);
    }
}
