// Stand-in for the gateway host (com.garvozo.ignition): a record field holding a boolean.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Types;

import simpleorm.dataset.SFieldScalar;

public class BooleanField extends SFieldScalar {
    public BooleanField(RecordMeta<?> meta, String name) {
        super(meta, name, "BOOLEAN", Types.BOOLEAN);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, null));
    }

    public FormMeta getFormMeta() {
        return FormMeta.of(this);
    }

    public BooleanField setDefault(boolean value) {
        return (BooleanField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        return raw instanceof Boolean ? raw : Boolean.valueOf(raw.toString().trim());
    }
}
