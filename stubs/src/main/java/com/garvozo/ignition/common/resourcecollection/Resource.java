// Stand-in for the gateway host (com.garvozo.ignition): a config resource: its path and its data files (e.g. config.json).
package com.garvozo.ignition.common.resourcecollection;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Resource {
    private final String collectionName;
    private final ResourcePath path;
    private final Map<String, String> data;
    private final LastModification lastModification;

    private Resource(String collectionName, ResourcePath path, Map<String, String> data, LastModification lastMod) {
        this.collectionName = collectionName;
        this.path = path;
        this.data = Map.copyOf(data);
        this.lastModification = lastMod;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCollectionName() {
        return collectionName;
    }

    public ResourcePath getResourcePath() {
        return path;
    }

    /** The data file's content, null if there is none. */
    public String getData(String key) {
        return data.get(key);
    }

    public LastModification getLastModification() {
        return lastModification;
    }

    Resource withLastModification(LastModification modification) {
        return new Resource(collectionName, path, data, modification);
    }

    public static final class Builder {
        private String collectionName = "core";
        private ResourcePath path;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder setResourceCollectionName(String name) {
            this.collectionName = name;
            return this;
        }

        public Builder setResourcePath(ResourcePath path) {
            this.path = path;
            return this;
        }

        public Builder putData(String key, String content) {
            data.put(key, content);
            return this;
        }

        public Resource build() {
            if (path == null) {
                throw new IllegalStateException("A resource needs a path");
            }
            return new Resource(collectionName, path, data, null);
        }
    }
}
