// Stand-in for the gateway host's record library (simpleorm): a field of a record type.
package simpleorm.dataset;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SFieldMeta {
    private final SRecordMeta<?> recordMeta;
    private final String fieldName;
    private final Set<SFieldFlags> flags = EnumSet.noneOf(SFieldFlags.class);
    private final Map<String, Object> userProperties = Collections.synchronizedMap(new HashMap<>());

    protected SFieldMeta(SRecordMeta<?> recordMeta, String fieldName, SFieldFlags... flags) {
        this.recordMeta = recordMeta;
        this.fieldName = fieldName;
        this.flags.addAll(List.of(flags));
        recordMeta.addField(this);
    }

    public SRecordMeta<?> getRecordMeta() {
        return recordMeta;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isPrimaryKey() {
        return flags.contains(SFieldFlags.SPRIMARY_KEY);
    }

    public SFieldMeta putUserProperty(String key, Object value) {
        userProperties.put(key, value);
        return this;
    }

    public Object getUserProperty(String key) {
        return userProperties.get(key);
    }

    /** Whether the field holds a value of its own in the table (a reference is read through its key field). */
    public boolean isStored() {
        return true;
    }

    /** The record's value for a value that comes from outside: a stored value, a query value, a default. */
    protected Object convertToDataSetFieldType(Object raw) {
        return raw;
    }

    /** The value as the table stores it. */
    public Object writeFieldValue(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return recordMeta.getTableName() + "." + fieldName;
    }
}
