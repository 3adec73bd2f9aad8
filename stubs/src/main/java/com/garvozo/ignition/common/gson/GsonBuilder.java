// Stand-in for the gateway host (com.garvozo.ignition): the host's Gson builder, a thin layer over com.google.gson.
package com.garvozo.ignition.common.gson;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonBuilder {
    private final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();

    public GsonBuilder setPrettyPrinting() {
        builder.setPrettyPrinting();
        return this;
    }

    public GsonBuilder serializeNulls() {
        builder.serializeNulls();
        return this;
    }

    /** A serializer and/or deserializer for the type, see {@link com.google.gson.GsonBuilder#registerTypeAdapter}. */
    public GsonBuilder registerTypeAdapter(Type type, Object adapter) {
        builder.registerTypeAdapter(type, adapter);
        return this;
    }

    public Gson create() {
        return builder.create();
    }
}
