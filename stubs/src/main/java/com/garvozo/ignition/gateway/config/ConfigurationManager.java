// Stand-in for the gateway host (com.garvozo.ignition): the config resources (in memory, config as JSON), their types and extension points.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.ignition.gateway.config.actions.StatefulModificationResponse;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.localdb.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationManager {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.Config");

    private final Map<ResourceType, ResourceTypeMeta<?>> resourceTypes = new ConcurrentHashMap<>();
    private final Map<String, ExtensionPoint<?>> extensionPoints = new ConcurrentHashMap<>();
    private final Map<ResourcePath, Resource> resources = new LinkedHashMap<>();
    private final Gson gson = new GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(ExtensionPointConfig.class, (JsonDeserializer<ExtensionPointConfig<?, ?>>) (json, t, ctx) -> {
            JsonObject o = json.getAsJsonObject();
            String type = o.get("type").getAsString();
            ExtensionPoint<?> ep = extensionPoints.get(type);
            if (ep == null) {
                throw new IllegalStateException("No extension point of type '" + type + "'");
            }
            return new ExtensionPointConfig<>(type, ctx.deserialize(o.get("profile"), ep.getProfileConfigType()),
                ctx.deserialize(o.get("settings"), ep.getSettingsType()));
        })
        .create();

    public void registerResourceType(ResourceTypeMeta<?> meta) {
        resourceTypes.put(meta.getResourceType(), meta);
    }

    public void unregisterResourceType(ResourceTypeMeta<?> meta) {
        resourceTypes.remove(meta.getResourceType());
    }

    public List<ResourceTypeMeta<?>> getResourceTypes() {
        return new ArrayList<>(resourceTypes.values());
    }

    public void registerExtensionPoint(ExtensionPoint<?> extensionPoint) {
        extensionPoints.put(extensionPoint.getTypeId(), extensionPoint);
    }

    public void unregisterExtensionPoint(ExtensionPoint<?> extensionPoint) {
        extensionPoints.remove(extensionPoint.getTypeId(), extensionPoint);
    }

    public ExtensionPoint<?> getExtensionPoint(String typeId) {
        return extensionPoints.get(typeId);
    }

    public List<ExtensionPoint<?>> getExtensionPoints() {
        return new ArrayList<>(extensionPoints.values());
    }

    /** The config as stored: JSON. */
    public String encode(Object config) {
        return gson.toJson(config);
    }

    /** The resource of the type with the name, its "config.json" decoded into the type's config class. */
    public <T> Optional<DecodedResource<T>> getResource(ResourceTypeMeta<T> meta, String name) {
        Resource r;
        synchronized (resources) {
            r = resources.get(meta.getResourceType().childPath(name));
        }
        if (r == null) {
            return Optional.empty();
        }
        return Optional.of(new DecodedResource<>(r.getResourcePath().getName(),
            gson.fromJson(r.getData("config.json"), meta.getConfigClass())));
    }

    /** The resources of a type, by name. */
    public List<Resource> getResources(ResourceType type) {
        synchronized (resources) {
            return resources.values().stream().filter(r -> r.getResourcePath().getResourceType().equals(type))
                .sorted(Comparator.comparing(r -> r.getResourcePath().getName())).toList();
        }
    }

    /** Creates the resource through the type's create action; a failure becomes an exception with its message. */
    public <T> void createResource(ResourceTypeMeta<T> meta, String name, T config) {
        if (!resourceTypes.containsKey(meta.getResourceType())) {
            throw new IllegalStateException("Unknown resource type " + meta.getResourceType());
        }
        StatefulModificationResponse response = meta.getActionSet().getCreate().create(this,
            List.of(new ResourceAction.CreateRequest(meta.getResourceType().childPath(name), config)),
            new ResourceAction.ContextObject("gateway"));
        if (response instanceof StatefulModificationResponse.Failure f) {
            throw new IllegalArgumentException(f.error().getMessage(), f.error());
        }
    }

    /** Applies the changes, all or none; a resource that exists is not created again. */
    public void applyChanges(List<? extends ChangeOperation> operations) {
        synchronized (resources) {
            for (ChangeOperation op : operations) {
                if (op instanceof ChangeOperation.CreateResourceOperation c
                    && resources.containsKey(c.resource().getResourcePath())) {
                    throw new IllegalStateException("Resource " + c.resource().getResourcePath() + " exists");
                }
            }
            for (ChangeOperation op : operations) {
                if (op instanceof ChangeOperation.CreateResourceOperation c) {
                    resources.put(c.resource().getResourcePath(), c.resource());
                }
            }
        }
    }

    /** Runs a migration from internal-DB records and creates the resources it makes (each unless it exists). */
    public MigrationContext migrate(IdbMigrationStrategy strategy, PersistenceInterface persistence) throws Exception {
        try (PersistenceSession session = persistence.getSession()) {
            MigrationContext context = new MigrationContext(strategy.getStrategyName(), session);
            IdbMigrationStrategy.MigrationResult result = strategy.migrate(context);
            for (ChangeOperation op : result.operations()) {
                try {
                    applyChanges(List.of(op));
                } catch (IllegalStateException e) {
                    context.getLog().strategyMessage("Not migrated: " + e.getMessage());
                }
            }
            LOG.infof("Migration '%s': %d resource(s) from table(s) %s.", strategy.getStrategyName(),
                result.operations().size(), result.tableNames());
            return context;
        }
    }
}
