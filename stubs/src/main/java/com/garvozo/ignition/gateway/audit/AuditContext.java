// Stand-in for the gateway host (com.garvozo.ignition): who and where an audited action comes from.
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;

import java.util.function.Supplier;

public class AuditContext {
    /** The context of actions nobody in particular started. */
    public static final Supplier<AuditContext> UNKNOWN =
        () -> new AuditContext(QualifiedPath.of("gateway", "unknown"), "unknown");

    private final QualifiedPath path;
    private final String actor;

    public AuditContext(QualifiedPath path, String actor) {
        this.path = path;
        this.actor = actor;
    }

    public QualifiedPath getPath() {
        return path;
    }

    /** A record builder with this context's actor and originating system filled in. */
    public AuditRecord.Builder toRecordBuilder() {
        return AuditRecord.newBuilder().setActor(actor).setOriginatingSystem(path.toString());
    }
}
