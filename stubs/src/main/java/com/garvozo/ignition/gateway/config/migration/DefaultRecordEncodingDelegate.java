// Stand-in for the gateway host (com.garvozo.ignition): encodes a record as the JSON object of a config resource.
package com.garvozo.ignition.gateway.config.migration;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

/**
 * One JSON member per stored field: the field name with its first letter lower-cased ("NonChallenge" -> "nonChallenge"),
 * the value as the table stores it. The primary key and the ignored fields are left out.
 */
public final class DefaultRecordEncodingDelegate {
    private final Set<SFieldMeta> ignored;

    private DefaultRecordEncodingDelegate(Set<SFieldMeta> ignored) {
        this.ignored = ignored;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public JsonObject encodeRecord(RecordEncodingContext context) {
        SRecordInstance record = context.record();
        JsonObject json = new JsonObject();
        for (SFieldMeta f : record.getMeta().getFieldMetas()) {
            if (!f.isStored() || f.isPrimaryKey() || ignored.contains(f)) {
                continue;
            }
            String name = Character.toLowerCase(f.getFieldName().charAt(0)) + f.getFieldName().substring(1);
            Object v = record.getObject(f) == null ? null : f.writeFieldValue(record.getObject(f));
            json.add(name, v == null ? JsonNull.INSTANCE
                : v instanceof Number n ? new JsonPrimitive(n)
                : v instanceof Boolean b ? new JsonPrimitive(b)
                : new JsonPrimitive(v.toString()));
        }
        return json;
    }

    public static final class Builder {
        private final Set<SFieldMeta> ignored = new HashSet<>();

        public Builder ignoreField(SFieldMeta... fields) {
            ignored.addAll(List.of(fields));
            return this;
        }

        public DefaultRecordEncodingDelegate build() {
            return new DefaultRecordEncodingDelegate(Set.copyOf(ignored));
        }
    }
}
