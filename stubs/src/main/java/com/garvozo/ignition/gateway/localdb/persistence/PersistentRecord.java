// Stand-in for the gateway host (com.garvozo.ignition): a record of the internal database.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public abstract class PersistentRecord extends SRecordInstance {
    /** User property of a field: its {@link FormMeta}. */
    public static final String FORM_META_KEY = "formMeta";
    /** User property of a field: the value a new record starts with. */
    public static final String DEFAULT_VALUE = "defaultValue";
    /** User property of a field: the column is indexed (no effect in memory). */
    public static final String INDEXED = "indexed";
    /** User property of a field: no two records may hold the same value. */
    public static final String UNIQUE = "unique";

    @Override
    public abstract RecordMeta<?> getMeta();

    public <E extends Enum<E>> E getEnum(EnumField<E> field) {
        return field.getType().cast(getObject(field));
    }

    /** The value; for a reference field, the record it points at. */
    @Override
    public Object getObject(SFieldMeta field) {
        return field instanceof ReferenceField<?> ref ? findReference(ref) : super.getObject(field);
    }

    /** Sets the value; for a reference field, a record (or null) whose key its key field takes. */
    @Override
    public void setObject(SFieldMeta field, Object value) {
        if (field instanceof ReferenceField<?> ref) {
            super.setObject(ref.getKeyField(),
                value == null ? null : ((PersistentRecord) value).getObject(ref.getReferencedMeta().getPrimaryKey()));
        } else {
            super.setObject(field, value);
        }
    }

    /** The record the reference field points at (through its key field), null if none. */
    public <R extends PersistentRecord> R findReference(ReferenceField<R> field) {
        Long key = getLong(field.getKeyField());
        return key == null || getDataSet() == null ? null : getDataSet().findById(field.getReferencedMeta(), key);
    }
}
