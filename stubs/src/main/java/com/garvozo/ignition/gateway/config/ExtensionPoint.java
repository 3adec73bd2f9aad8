// Stand-in for the gateway host (com.garvozo.ignition): a type of profile a module adds, configured by settings of its own class.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class ExtensionPoint<S> {
    /** The web UI component asked for. */
    public enum ComponentType {
        /** The form that creates and edits a resource of the extension point. */
        SETTINGS_FORM
    }

    private final String typeId;
    private final Class<?> profileConfigType;
    private final Class<S> settingsType;
    private final List<ReferenceProperty<S>> referenceProperties = new CopyOnWriteArrayList<>();

    /**
     * @param profileConfigType the class of the part every profile of the resource type has
     * @param settingsType      the class of this type's settings
     */
    protected ExtensionPoint(String typeId, Class<?> profileConfigType, Class<S> settingsType) {
        this.typeId = typeId;
        this.profileConfigType = profileConfigType;
        this.settingsType = settingsType;
    }

    public String getTypeId() {
        return typeId;
    }

    public Class<?> getProfileConfigType() {
        return profileConfigType;
    }

    public Class<S> getSettingsType() {
        return settingsType;
    }

    /** The settings a new resource starts with. */
    public Optional<S> defaultSettings() {
        return Optional.empty();
    }

    /** Adds a message to {@code errors} for each problem of the settings. */
    protected void validate(S settings, ValidationErrors.Builder errors) {
    }

    public ValidationErrors validateSettings(S settings) {
        ValidationErrors.Builder errors = ValidationErrors.newBuilder();
        validate(settings, errors);
        return errors.build();
    }

    public Optional<WebUiComponent> getWebUiComponent(ComponentType type) {
        return Optional.empty();
    }

    public List<MenuAction> getMenuActions() {
        return List.of();
    }

    /**
     * Declares a setting that names another resource, so the host can read it and follow renames. The setting's name
     * is not kept: nothing in the stand-in looks a reference property up by it.
     */
    protected void addReferenceProperty(String name, Consumer<ReferenceProperty.Builder<S>> configure) {
        ReferenceProperty.Builder<S> builder = new ReferenceProperty.Builder<>();
        configure.accept(builder);
        referenceProperties.add(builder.build());
    }

    public List<ReferenceProperty<S>> getReferenceProperties() {
        return referenceProperties;
    }

    /** A setting that names a resource of another type. */
    public static final class ReferenceProperty<S> {
        private final Function<S, String> value;
        private final boolean caseSensitive;
        private final ResourceType targetType;
        private final BiFunction<S, String, S> onUpdate;

        private ReferenceProperty(Builder<S> b) {
            value = b.value;
            caseSensitive = b.caseSensitive;
            targetType = b.targetType;
            onUpdate = b.onUpdate;
        }

        public ResourceType getTargetType() {
            return targetType;
        }

        /** The name of the referenced resource in the settings. */
        public String read(S settings) {
            return value.apply(settings);
        }

        /** Whether the settings refer to the resource of that name. */
        public boolean refersTo(S settings, String resourceName) {
            String v = read(settings);
            return v != null && (caseSensitive ? v.equals(resourceName) : v.equalsIgnoreCase(resourceName));
        }

        /** The settings, naming the new name instead (after the referenced resource was renamed). */
        public S rename(S settings, String newName) {
            return onUpdate.apply(settings, newName);
        }

        public static final class Builder<S> {
            private Function<S, String> value;
            private boolean caseSensitive;
            private ResourceType targetType;
            private BiFunction<S, String, S> onUpdate;

            public Builder<S> value(Function<S, String> value) {
                this.value = value;
                return this;
            }

            public Builder<S> caseSensitive(boolean caseSensitive) {
                this.caseSensitive = caseSensitive;
                return this;
            }

            public Builder<S> targetType(ResourceType targetType) {
                this.targetType = targetType;
                return this;
            }

            public Builder<S> onUpdate(BiFunction<S, String, S> onUpdate) {
                this.onUpdate = onUpdate;
                return this;
            }

            ReferenceProperty<S> build() {
                return new ReferenceProperty<>(this);
            }
        }
    }
}
