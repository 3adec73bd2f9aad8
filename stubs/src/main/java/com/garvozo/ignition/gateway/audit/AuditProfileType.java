// Stand-in for the gateway host (com.garvozo.ignition): the type of audit profiles, as config resources refer to them.
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

public final class AuditProfileType {
    private AuditProfileType() {
    }

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "audit-profile");
}
