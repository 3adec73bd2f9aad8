// Stand-in for the gateway host's record library (simpleorm): a query for the records of one type.
package simpleorm.dataset;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SQuery<T extends SRecordInstance> {
    private final SRecordMeta<T> meta;
    private final Map<SFieldMeta, Object> conditions = new LinkedHashMap<>();

    public SQuery(SRecordMeta<T> meta) {
        this.meta = meta;
    }

    /** The in-memory data set always loads every field, whatever the mode. */
    public SQuery(SRecordMeta<T> meta, SSelectMode mode) {
        this(meta);
    }

    /** Only records whose field equals the value (converted to the field's type). */
    public SQuery<T> eq(SFieldMeta field, Object value) {
        conditions.put(field, value == null ? null : field.convertToDataSetFieldType(value));
        return this;
    }

    public SRecordMeta<T> getMeta() {
        return meta;
    }

    boolean matches(SRecordInstance record) {
        return conditions.entrySet().stream().allMatch(c -> Objects.equals(record.getObject(c.getKey()), c.getValue()));
    }
}
