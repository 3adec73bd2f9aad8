// Stand-in for the gateway host's record library (simpleorm): one record, its field values and the data set it belongs to.
package simpleorm.dataset;

import java.util.HashMap;
import java.util.Map;

public abstract class SRecordInstance {
    private final Map<SFieldMeta, Object> values = new HashMap<>();
    private volatile SDataSet dataSet;

    public abstract SRecordMeta<?> getMeta();

    public synchronized Object getObject(SFieldMeta field) {
        return values.get(field);
    }

    /** Sets the value, converted to the field's type. */
    public synchronized void setObject(SFieldMeta field, Object value) {
        values.put(field, value == null ? null : field.convertToDataSetFieldType(value));
    }

    public String getString(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? null : v.toString();
    }

    public void setString(SFieldMeta field, String value) {
        setObject(field, value);
    }

    public Long getLong(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? null : ((Number) v).longValue();
    }

    public int getInt(SFieldMeta field) {
        Object v = getObject(field);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public boolean getBoolean(SFieldMeta field) {
        return Boolean.TRUE.equals(getObject(field));
    }

    /** Null or empty text. */
    public boolean isEmpty(SFieldMeta field) {
        Object v = getObject(field);
        return v == null || v.toString().isEmpty();
    }

    public SDataSet getDataSet() {
        return dataSet;
    }

    void setDataSet(SDataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public synchronized String toString() {
        return getMeta().getTableName() + values;
    }
}
