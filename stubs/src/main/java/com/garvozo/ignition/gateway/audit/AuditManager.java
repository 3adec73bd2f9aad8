// Stand-in for the gateway host (com.garvozo.ignition): the audit profiles, each backed by an internal-DB record.
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.localdb.PersistenceInterface;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class AuditManager {
    private final PersistenceInterface persistence;
    private final Map<String, AuditProfile> profiles = new ConcurrentHashMap<>();

    public AuditManager(PersistenceInterface persistence) {
        this.persistence = persistence;
    }

    /** Creates the profile and its record; returns the record (referenced by other records). */
    public AuditProfileRecord addProfile(String name) {
        AuditProfileRecord record = persistence.createNew(AuditProfileRecord.META);
        record.setString(AuditProfileRecord.Name, name);
        persistence.save(record);
        profiles.put(name, new AuditProfile());
        return record;
    }

    /** The profile, null if there is none of that name. */
    public AuditProfile getProfile(String name) {
        return name == null ? null : profiles.get(name);
    }

    /**
     * The audit context of the current request. The stand-in serves no signed-in requests that act on the gateway,
     * so there never is one, and callers use {@link AuditContext#UNKNOWN}.
     */
    public Optional<AuditContext> getAuditContext() {
        return Optional.empty();
    }
}
