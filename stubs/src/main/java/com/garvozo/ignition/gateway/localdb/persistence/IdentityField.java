// Stand-in for the gateway host (com.garvozo.ignition): a record's "Id" primary key, given on first save.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class IdentityField extends LongField {
    public IdentityField(RecordMeta<?> meta) {
        super(meta, "Id", SFieldFlags.SPRIMARY_KEY);
        getFormMeta().setVisible(false);
    }
}
