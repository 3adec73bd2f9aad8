// Stand-in for the gateway host (com.garvozo.ignition): what a module gives the gateway, and its lifecycle.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.web.models.INamedTab;

import java.util.List;
import java.util.Optional;

/**
 * The gateway takes the resource types, extension points and migration strategies, runs the migrations, then calls
 * {@link #setup}, {@link #startup}, and at the end {@link #shutdown}.
 */
public abstract class AbstractGatewayModuleHook {
    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    /** Tabs of the status section. */
    public List<? extends INamedTab> getStatusPanels() {
        return List.of();
    }

    /** Mounts the module's HTTP routes (served under {@code /data/<alias>/}). */
    public void mountRouteHandlers(RouteGroup routes) {
    }

    /** The class-path folder served under {@code /res/<alias>/}. */
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    /** The alias in the module's HTTP paths. */
    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    public List<? extends ExtensionPoint<?>> getExtensionPoints() {
        return List.of();
    }

    public List<ResourceTypeMeta<?>> getResourceTypeMetas() {
        return List.of();
    }

    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return List.of();
    }
}
