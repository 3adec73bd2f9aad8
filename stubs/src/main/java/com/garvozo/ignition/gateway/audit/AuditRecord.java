// Stand-in for the gateway host (com.garvozo.ignition): one audit entry: who did what to what, when.
package com.garvozo.ignition.gateway.audit;

import java.util.Date;

public final class AuditRecord {
    private final Date timestamp = new Date();
    private final String action;
    private final String actionTarget;
    private final String actor;
    private final String originatingSystem;
    private final int statusCode;

    private AuditRecord(Builder b) {
        action = b.action;
        actionTarget = b.actionTarget;
        actor = b.actor;
        originatingSystem = b.originatingSystem;
        statusCode = b.statusCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAction() {
        return action;
    }

    public String getActionTarget() {
        return actionTarget;
    }

    @Override
    public String toString() {
        return "%tT %s | target %s | actor %s | from %s | status %d".formatted(timestamp, action, actionTarget, actor,
            originatingSystem, statusCode);
    }

    public static final class Builder {
        private String action;
        private String actionTarget;
        private String actor;
        private String originatingSystem;
        private int statusCode;

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setActionTarget(String actionTarget) {
            this.actionTarget = actionTarget;
            return this;
        }

        public Builder setActor(String actor) {
            this.actor = actor;
            return this;
        }

        public Builder setOriginatingSystem(String originatingSystem) {
            this.originatingSystem = originatingSystem;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public AuditRecord build() {
            return new AuditRecord(this);
        }
    }
}
