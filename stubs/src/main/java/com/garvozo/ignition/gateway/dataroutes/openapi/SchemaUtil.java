// Stand-in for the gateway host (com.garvozo.ignition): builds a JSON schema of a settings class from its annotated fields.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValueKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ExampleValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormReferenceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.TitleKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public final class SchemaUtil {
    private SchemaUtil() {
    }

    /** The schema of {@code type}: one property per instance field, in declaration order, nested classes as objects. */
    public static JsonObject fromType(Class<?> type) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        JsonArray required = new JsonArray();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            properties.add(field.getName(), fieldSchema(field));
            if (field.isAnnotationPresent(Required.class)) {
                required.add(field.getName());
            }
        }
        schema.add("properties", properties);
        if (!required.isEmpty()) {
            schema.add("required", required);
        }
        return schema;
    }

    private static JsonObject fieldSchema(Field field) {
        Class<?> type = field.getType();
        JsonObject schema;
        if (type == String.class) {
            schema = typed("string");
        } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
            schema = typed("integer");
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            schema = typed("number");
        } else if (type == boolean.class || type == Boolean.class) {
            schema = typed("boolean");
        } else if (type.isEnum()) {
            schema = typed("string");
            JsonArray values = new JsonArray();
            for (Object constant : type.getEnumConstants()) {
                values.add(((Enum<?>) constant).name());
            }
            schema.add("enum", values);
        } else if (type.getName().startsWith("java.")) {
            schema = typed("object");
        } else {
            schema = fromType(type);
        }

        Label label = field.getAnnotation(Label.class);
        TitleKey titleKey = field.getAnnotation(TitleKey.class);
        if (label != null) {
            schema.addProperty("title", label.value());
        } else if (titleKey != null) {
            schema.addProperty("title", BundleUtil.get().getStringLenient(titleKey.value()));
        }
        DescriptionKey description = field.getAnnotation(DescriptionKey.class);
        if (description != null) {
            schema.addProperty("description", BundleUtil.get().getStringLenient(description.value()));
        }
        DefaultValue defaultValue = field.getAnnotation(DefaultValue.class);
        DefaultValueKey defaultValueKey = field.getAnnotation(DefaultValueKey.class);
        if (defaultValue != null) {
            schema.add("default", parse(defaultValue.value()));
        } else if (defaultValueKey != null) {
            schema.addProperty("default", BundleUtil.get().getStringLenient(defaultValueKey.value()));
        }
        ExampleValue example = field.getAnnotation(ExampleValue.class);
        if (example != null) {
            JsonArray examples = new JsonArray();
            examples.add(parse(example.value()));
            schema.add("examples", examples);
        }
        Minimum minimum = field.getAnnotation(Minimum.class);
        if (minimum != null) {
            schema.add("minimum", parse(minimum.value()));
        }
        Maximum maximum = field.getAnnotation(Maximum.class);
        if (maximum != null) {
            schema.add("maximum", parse(maximum.value()));
        }
        if (field.isAnnotationPresent(IsNullable.class)) {
            schema.addProperty("nullable", true);
        }
        FormCategory category = field.getAnnotation(FormCategory.class);
        if (category != null) {
            schema.addProperty("x-form-category", category.value());
        }
        FormField formField = field.getAnnotation(FormField.class);
        if (formField != null) {
            schema.addProperty("x-form-field", formField.value().name());
        }
        FormReferenceType reference = field.getAnnotation(FormReferenceType.class);
        if (reference != null) {
            schema.addProperty("x-reference-type", reference.value());
        }
        return schema;
    }

    private static JsonObject typed(String type) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", type);
        return schema;
    }

    /** Annotation values are JSON text ({@code "null"}, {@code "60"}, {@code "false"}); anything else is a string. */
    private static JsonElement parse(String value) {
        try {
            JsonElement element = JsonParser.parseString(value);
            return element.isJsonPrimitive() || element.isJsonNull() ? element : new JsonPrimitive(value);
        } catch (RuntimeException e) {
            return new JsonPrimitive(value);
        }
    }
}
