// Stand-in for the gateway host (com.garvozo.ignition): the "edit" link of a record's row.
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.model.IModel;

import simpleorm.dataset.SRecordInstance;

public abstract class EditRecordAction<R extends SRecordInstance> extends AbstractRecordInstanceAction<R> {
    protected EditRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
        super(id, configPage, parentPanel, record);
    }

    @Override
    public IModel<String> getLabel() {
        return new LenientResourceModel("RecordActionTable.EditRecordAction.Label");
    }

    @Override
    protected String getCssClass() {
        return "edit";
    }
}
