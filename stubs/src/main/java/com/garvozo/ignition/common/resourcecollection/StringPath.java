// Stand-in for the gateway host (com.garvozo.ignition): a path of names separated by "/".
package com.garvozo.ignition.common.resourcecollection;

import java.util.Arrays;
import java.util.List;

public record StringPath(List<String> parts) {
    public static StringPath parse(String path) {
        return new StringPath(path == null ? List.of()
            : Arrays.stream(path.split("/")).filter(p -> !p.isBlank()).toList());
    }

    public boolean isRoot() {
        return parts.isEmpty();
    }

    /** The last name, "" for the root. */
    public String getLastPathComponent() {
        return isRoot() ? "" : parts.get(parts.size() - 1);
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }
}
