// Stand-in for the gateway host (com.garvozo.ignition): a reference to a record of another type, held by a key field.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;

public class ReferenceField<R extends PersistentRecord> extends SFieldMeta {
    private final RecordMeta<R> referencedMeta;
    private final LongField keyField;

    public ReferenceField(RecordMeta<?> meta, RecordMeta<R> referencedMeta, String name, LongField keyField) {
        super(meta, name);
        if (!keyField.isFKeyCompatible((SFieldScalar) referencedMeta.getPrimaryKey())) {
            throw new IllegalArgumentException(keyField + " cannot hold a key of " + referencedMeta);
        }
        this.referencedMeta = referencedMeta;
        this.keyField = keyField;
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, null));
        keyField.getFormMeta().setVisible(false);
    }

    public FormMeta getFormMeta() {
        return FormMeta.of(this);
    }

    public RecordMeta<R> getReferencedMeta() {
        return referencedMeta;
    }

    public LongField getKeyField() {
        return keyField;
    }

    /** The value is the key field's. */
    @Override
    public boolean isStored() {
        return false;
    }
}
