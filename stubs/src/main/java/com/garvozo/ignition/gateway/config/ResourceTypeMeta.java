// Stand-in for the gateway host (com.garvozo.ignition): a type of config resource: its config class, default, routes and actions.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.actions.DefaultResourceActions;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;

import java.util.function.Consumer;

public final class ResourceTypeMeta<T> {
    private final Class<T> configClass;
    private final ResourceType resourceType;
    private final String categoryName;
    private final T defaultConfig;
    private final RouteDelegate routeDelegate;
    private final ActionSet actionSet;

    private ResourceTypeMeta(Builder<T> b) {
        configClass = b.configClass;
        resourceType = b.resourceType;
        categoryName = b.categoryName;
        defaultConfig = b.defaultConfig;
        routeDelegate = b.routes;
        actionSet = b.actions;
    }

    public static <T> Builder<T> newBuilder(Class<T> configClass) {
        return new Builder<>(configClass);
    }

    public Class<T> getConfigClass() {
        return configClass;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public T getDefaultConfig() {
        return defaultConfig;
    }

    public RouteDelegate getRouteDelegate() {
        return routeDelegate;
    }

    public ActionSet getActionSet() {
        return actionSet;
    }

    /** How the resources are described in the HTTP API. */
    public static final class RouteDelegate {
        private String openApiGroupName;
        private String openApiTagName;
        private Class<?> configSchema;

        public RouteDelegate openApiGroupName(String name) {
            this.openApiGroupName = name;
            return this;
        }

        public RouteDelegate openApiTagName(String name) {
            this.openApiTagName = name;
            return this;
        }

        public RouteDelegate configSchema(Class<?> schemaClass) {
            this.configSchema = schemaClass;
            return this;
        }

        public String getOpenApiGroupName() {
            return openApiGroupName;
        }

        public String getOpenApiTagName() {
            return openApiTagName;
        }

        public Class<?> getConfigSchema() {
            return configSchema;
        }
    }

    /** The actions that change resources of the type; a null action is not allowed. */
    public static final class ActionSet {
        private ResourceAction.Create create = new DefaultResourceActions.Create();
        private ResourceAction.Rename rename;

        public ActionSet create(ResourceAction.Create action) {
            this.create = action;
            return this;
        }

        public ActionSet rename(ResourceAction.Rename action) {
            this.rename = action;
            return this;
        }

        public ResourceAction.Create getCreate() {
            return create;
        }

        public ResourceAction.Rename getRename() {
            return rename;
        }
    }

    public static final class Builder<T> {
        private final Class<T> configClass;
        private ResourceType resourceType;
        private String categoryName;
        private T defaultConfig;
        private final RouteDelegate routes = new RouteDelegate();
        private final ActionSet actions = new ActionSet();

        private Builder(Class<T> configClass) {
            this.configClass = configClass;
        }

        public Builder<T> resourceType(ResourceType type) {
            this.resourceType = type;
            return this;
        }

        public Builder<T> categoryName(String name) {
            this.categoryName = name;
            return this;
        }

        public Builder<T> defaultConfig(T config) {
            this.defaultConfig = config;
            return this;
        }

        public Builder<T> buildRouteDelegate(Consumer<RouteDelegate> configure) {
            configure.accept(routes);
            return this;
        }

        public Builder<T> buildActionSet(Consumer<ActionSet> configure) {
            configure.accept(actions);
            return this;
        }

        public ResourceTypeMeta<T> build() {
            return new ResourceTypeMeta<>(this);
        }
    }
}
