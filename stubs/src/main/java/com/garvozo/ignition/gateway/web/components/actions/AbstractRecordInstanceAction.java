// Stand-in for the gateway host (com.garvozo.ignition): a link in a record's row that opens a config panel for it.
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SRecordInstance;

public abstract class AbstractRecordInstanceAction<R extends SRecordInstance> extends Link<Void> {
    private final IConfigPage configPage;
    protected final ConfigPanel parentPanel;
    private final R record;

    protected AbstractRecordInstanceAction(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
        super(id);
        this.configPage = configPage;
        this.parentPanel = parentPanel;
        this.record = record;
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        setBody(getLabel());
        add(AttributeModifier.append("class", getCssClass()));
    }

    @Override
    public void onClick() {
        configPage.setConfigPanel(createPanel(record));
    }

    protected abstract ConfigPanel createPanel(R record);

    public abstract IModel<String> getLabel();

    protected abstract String getCssClass();

    public IConfigPage getConfigPage() {
        return configPage;
    }

    public ConfigPanel getParentPanel() {
        return parentPanel;
    }
}
