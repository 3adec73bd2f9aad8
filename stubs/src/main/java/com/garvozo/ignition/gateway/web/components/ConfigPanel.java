// Stand-in for the gateway host (com.garvozo.ignition): a panel shown in the config page's content area.
package com.garvozo.ignition.gateway.web.components;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public abstract class ConfigPanel extends Panel {
    /** Every config panel takes the same place in the config page. */
    public static final String PANEL_ID = "configPanel";

    private final IModel<String> titleModel;

    protected ConfigPanel(IModel<String> titleModel) {
        super(PANEL_ID);
        this.titleModel = titleModel;
    }

    public IModel<String> getTitleModel() {
        return titleModel;
    }

    /** The (section, item) of the config menu this panel belongs to; null if none. */
    public Pair<String, String> getMenuLocation() {
        return null;
    }
}
