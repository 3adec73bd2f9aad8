// Stand-in for the gateway host (com.garvozo.ignition): a titled section of a record edit form.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldMeta;

public class Category {
    private final String key;
    private final int order;
    private final boolean advanced;

    public Category(String key, int order) {
        this(key, order, false);
    }

    /** @param advanced shown collapsed, for settings few need to change */
    public Category(String key, int order, boolean advanced) {
        this.key = key;
        this.order = order;
        this.advanced = advanced;
    }

    public Category include(SFieldMeta... fields) {
        for (SFieldMeta f : fields) {
            FormMeta.of(f).setCategory(this);
        }
        return this;
    }

    /** Bundle key of the title. */
    public String getTitleKey() {
        return key;
    }

    /** Sections are shown in ascending order. */
    public int getOrder() {
        return order;
    }

    public boolean isAdvanced() {
        return advanced;
    }
}
