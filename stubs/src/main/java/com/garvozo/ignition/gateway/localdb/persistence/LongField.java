// Stand-in for the gateway host (com.garvozo.ignition): a record field holding a long.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Types;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class LongField extends SFieldScalar {
    public LongField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, "BIGINT", Types.BIGINT, flags);
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, null));
    }

    public FormMeta getFormMeta() {
        return FormMeta.of(this);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        return raw instanceof Number n ? n.longValue() : Long.parseLong(raw.toString().trim());
    }
}
