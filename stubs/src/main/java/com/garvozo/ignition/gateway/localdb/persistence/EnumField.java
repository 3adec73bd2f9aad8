// Stand-in for the gateway host (com.garvozo.ignition): a record field holding an enum constant, stored by name.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Types;

import simpleorm.dataset.SFieldScalar;

public class EnumField<E extends Enum<E>> extends SFieldScalar {
    private final Class<E> type;

    public EnumField(RecordMeta<?> meta, String name, Class<E> type) {
        super(meta, name, "VARCHAR(255)", Types.VARCHAR);
        this.type = type;
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, null));
    }

    public Class<E> getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public EnumField<E> setDefault(E value) {
        return (EnumField<E>) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        return type.isInstance(raw) ? raw : Enum.valueOf(type, raw.toString().trim());
    }

    @Override
    public Object writeFieldValue(Object value) {
        return ((Enum<?>) value).name();
    }
}
