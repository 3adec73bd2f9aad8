// Stand-in for the gateway host's record library (simpleorm): a record type (a table) and its fields.
package simpleorm.dataset;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SRecordMeta<T extends SRecordInstance> {
    private final Class<T> recordClass;
    private final String tableName;
    private final List<SFieldMeta> fields = new CopyOnWriteArrayList<>();

    public SRecordMeta(Class<T> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    void addField(SFieldMeta field) {
        fields.add(field);
    }

    public Class<T> getRecordClass() {
        return recordClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<SFieldMeta> getFieldMetas() {
        return fields;
    }

    /** The primary key field, null if there is none. */
    public SFieldMeta getPrimaryKey() {
        return fields.stream().filter(SFieldMeta::isPrimaryKey).findFirst().orElse(null);
    }

    /** A new, empty record of this type. */
    public T newInstance() {
        try {
            return recordClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + recordClass.getName(), e);
        }
    }

    @Override
    public String toString() {
        return tableName;
    }
}
