/*
 * Generic record edit form for a single script settings record; its constructor forwards the page,
 * the panel to return to, the title model and the record unchanged to RecordEditForm.
 */
package com.garvozo.alarming.notification.sip.profile.web;

import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.model.IModel;

public class ScriptEditForm extends RecordEditForm {
    /**
     * Protected, so it can only be created from this package or from subclasses.
     */
    protected ScriptEditForm(IConfigPage configPage,
                             ConfigPanel destinationPanel,
                             IModel<String> titleModel,
                             ScriptSettingsRecord record) {
        super(configPage, destinationPanel, titleModel, record);
    }
}
