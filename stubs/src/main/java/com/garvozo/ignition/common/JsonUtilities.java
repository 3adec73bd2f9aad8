// Stand-in for the gateway host (com.garvozo.ignition): JSON helpers.
package com.garvozo.ignition.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;

public final class JsonUtilities {
    private JsonUtilities() {
    }

    /** A deep copy whose objects list their keys in sorted order. */
    public static JsonElement createDeterministicCopy(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            Map<String, JsonElement> sorted = new TreeMap<>(element.getAsJsonObject().asMap());
            sorted.forEach((k, v) -> copy.add(k, createDeterministicCopy(v)));
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(e -> copy.add(createDeterministicCopy(e)));
            return copy;
        }
        return element.deepCopy();
    }
}
