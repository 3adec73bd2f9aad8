// Stand-in for the gateway host (com.garvozo.ignition): the "add" link under a record table.
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.link.Link;

public abstract class NewRecordAction<R extends PersistentRecord> extends Link<Void> {
    private final IConfigPage configPage;
    private final ConfigPanel parentPanel;
    private final RecordMeta<R> meta;

    protected NewRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, RecordMeta<R> meta) {
        super(id);
        this.configPage = configPage;
        this.parentPanel = parentPanel;
        this.meta = meta;
        setBody(new RecordTypeNameModel(meta, "RecordActionTable.NewRecordAction.Label"));
        add(AttributeModifier.append("class", "new"));
    }

    @Override
    public void onClick() {
        R record = IgnitionWebApp.get().getContext().getPersistenceInterface().createNew(meta);
        configPage.setConfigPanel(newRecordEditPanel(record));
    }

    /** The form that fills in a new, not yet saved record. */
    protected abstract ConfigPanel newRecordEditPanel(R newRecord);

    public RecordMeta<R> getMeta() {
        return meta;
    }

    public IConfigPage getConfigPage() {
        return configPage;
    }

    public ConfigPanel getParentPanel() {
        return parentPanel;
    }
}
