// Stand-in for the gateway host (com.garvozo.ignition): a record field holding text.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldString;

public class StringField extends SFieldString {
    public StringField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, 4096, flags);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, null));
    }

    public FormMeta getFormMeta() {
        return FormMeta.of(this);
    }

    /** Width of the field's editor, in characters. */
    public StringField setWidth(int width) {
        getFormMeta().setWidth(width);
        return this;
    }
}
