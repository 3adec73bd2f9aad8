// Stand-in for the gateway host (com.garvozo.ignition): the settings form of an extension point's config resource.
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ExtensionPointResourceForm implements WebUiComponent {
    private final ResourceType resourceType;
    private final String resourceTypeName;
    private final String typeId;
    private final JsonObject baseSchema;
    private final JsonObject settingsSchema;
    private final Set<String> advancedCategories;

    public ExtensionPointResourceForm(ResourceType resourceType, String resourceTypeName, String typeId,
                                      JsonObject baseSchema, JsonObject settingsSchema, Set<String> advancedCategories) {
        this.resourceType = resourceType;
        this.resourceTypeName = resourceTypeName;
        this.typeId = typeId;
        this.baseSchema = baseSchema;
        this.settingsSchema = settingsSchema;
        this.advancedCategories = advancedCategories;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "extension-point-resource-form");
        json.addProperty("resourceType", String.valueOf(resourceType));
        json.addProperty("resourceTypeName", resourceTypeName);
        json.addProperty("typeId", typeId);
        json.add("baseSchema", baseSchema);
        json.add("settingsSchema", settingsSchema);
        JsonArray advanced = new JsonArray();
        new TreeSet<>(advancedCategories).forEach(advanced::add);
        json.add("advancedCategories", advanced);
        return json;
    }
}
