// Stand-in for the gateway host (com.garvozo.ignition): a record field holding an int.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Types;

import simpleorm.dataset.SFieldScalar;

public class IntField extends SFieldScalar {
    public IntField(RecordMeta<?> meta, String name) {
        super(meta, name, "INTEGER", Types.INTEGER);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, null));
    }

    public FormMeta getFormMeta() {
        return FormMeta.of(this);
    }

    public IntField setDefault(int value) {
        return (IntField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        return raw instanceof Number n ? n.intValue() : Integer.parseInt(raw.toString().trim());
    }
}
