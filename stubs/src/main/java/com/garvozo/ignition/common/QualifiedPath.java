// Stand-in for the gateway host (com.garvozo.ignition): a path of typed parts, e.g. "prov:default:/tag:Tank:/alm:High".
package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class QualifiedPath implements Serializable {
    private final List<String[]> parts;

    private QualifiedPath(List<String[]> parts) {
        this.parts = parts;
    }

    /** A path from (id, value) pairs: {@code of("usr-prov", "default", "usr", "alice")}. */
    public static QualifiedPath of(String... idValuePairs) {
        List<String[]> parts = new ArrayList<>();
        for (int i = 0; i + 1 < idValuePairs.length; i += 2) {
            parts.add(new String[]{idValuePairs[i], idValuePairs[i + 1]});
        }
        return new QualifiedPath(parts);
    }

    public QualifiedPath extend(String id, String value) {
        List<String[]> more = new ArrayList<>(parts);
        more.add(new String[]{id, value});
        return new QualifiedPath(more);
    }

    /** The value of the last part, e.g. "alice". */
    public String getLastPathComponent() {
        return parts.isEmpty() ? null : parts.get(parts.size() - 1)[1];
    }

    @Override
    public String toString() {
        return parts.stream().map(p -> p[0] + ":" + p[1]).collect(Collectors.joining(":/"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
