// Stand-in for the gateway host's record library (simpleorm): the in-memory tables records are stored in.
package simpleorm.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SDataSet {
    private final Map<String, Table> tables = new LinkedHashMap<>();

    private static final class Table {
        final Map<Long, Map<SFieldMeta, Object>> rows = new LinkedHashMap<>();
        long nextId = 1;
    }

    /** Creates the table of the record type; false if it already exists. */
    public synchronized boolean createTable(SRecordMeta<?> meta) {
        if (meta.getPrimaryKey() == null) {
            throw new IllegalArgumentException("Record type " + meta + " has no primary key");
        }
        return tables.putIfAbsent(meta.getTableName(), new Table()) == null;
    }

    private Table table(SRecordMeta<?> meta) {
        Table t = tables.get(meta.getTableName());
        if (t == null) {
            throw new IllegalStateException("No table " + meta.getTableName() + " in the internal database");
        }
        return t;
    }

    /** The matching records, as new instances, in the order they were inserted; none if the table does not exist. */
    public synchronized <T extends SRecordInstance> List<T> query(SQuery<T> query) {
        List<T> result = new ArrayList<>();
        Table t = tables.get(query.getMeta().getTableName());
        if (t != null) {
            for (Map<SFieldMeta, Object> row : t.rows.values()) {
                T record = load(query.getMeta(), row);
                if (query.matches(record)) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    public synchronized <T extends SRecordInstance> T findById(SRecordMeta<T> meta, long id) {
        Table t = tables.get(meta.getTableName());
        Map<SFieldMeta, Object> row = t == null ? null : t.rows.get(id);
        return row == null ? null : load(meta, row);
    }

    /** A new, empty record that belongs to this data set (not stored until saved). */
    public <T extends SRecordInstance> T newRecord(SRecordMeta<T> meta) {
        T record = meta.newInstance();
        record.setDataSet(this);
        return record;
    }

    private <T extends SRecordInstance> T load(SRecordMeta<T> meta, Map<SFieldMeta, Object> row) {
        T record = newRecord(meta);
        row.forEach(record::setObject);
        return record;
    }

    /** Stores the record (a new one gets the next id); true if it was inserted, false if it replaced its row. */
    public synchronized boolean save(SRecordInstance record) {
        Table t = table(record.getMeta());
        SFieldMeta key = record.getMeta().getPrimaryKey();
        Long id = record.getLong(key);
        boolean insert = id == null || !t.rows.containsKey(id);
        if (id == null) {
            id = t.nextId;
            record.setObject(key, id);
        }
        t.nextId = Math.max(t.nextId, id + 1);
        Map<SFieldMeta, Object> row = new LinkedHashMap<>();
        for (SFieldMeta f : record.getMeta().getFieldMetas()) {
            if (f.isStored()) {
                Object v = record.getObject(f);
                row.put(f, v == null ? null : f.writeFieldValue(v));
            }
        }
        t.rows.put(id, row);
        record.setDataSet(this);
        return insert;
    }

    /** Removes the record's row; false if there was none. */
    public synchronized boolean delete(SRecordInstance record) {
        Long id = record.getLong(record.getMeta().getPrimaryKey());
        return id != null && table(record.getMeta()).rows.remove(id) != null;
    }
}
