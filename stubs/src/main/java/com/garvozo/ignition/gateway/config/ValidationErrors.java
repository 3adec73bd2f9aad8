// Stand-in for the gateway host (com.garvozo.ignition): the messages of a failed validation, general and per field.
package com.garvozo.ignition.gateway.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ValidationErrors {
    private final List<String> messages;
    private final Map<String, List<String>> fieldMessages;

    private ValidationErrors(Builder b) {
        messages = List.copyOf(b.messages);
        fieldMessages = new LinkedHashMap<>(b.fieldMessages);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return messages.isEmpty() && fieldMessages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    /** Messages by field path, e.g. "advanced.sipPort". */
    public Map<String, List<String>> getFieldMessages() {
        return fieldMessages;
    }

    /** One message a line, field messages as "field: message". */
    @Override
    public String toString() {
        List<String> lines = new ArrayList<>(messages);
        fieldMessages.forEach((f, ms) -> ms.forEach(m -> lines.add(f + ": " + m)));
        return String.join("\n", lines);
    }

    public static final class Builder {
        private final List<String> messages = new ArrayList<>();
        private final Map<String, List<String>> fieldMessages = new LinkedHashMap<>();

        public Builder addMessage(String message) {
            messages.add(message);
            return this;
        }

        public Builder addFieldMessage(String field, String message) {
            fieldMessages.computeIfAbsent(field, f -> new ArrayList<>()).add(message);
            return this;
        }

        public ValidationErrors build() {
            return new ValidationErrors(this);
        }
    }
}
