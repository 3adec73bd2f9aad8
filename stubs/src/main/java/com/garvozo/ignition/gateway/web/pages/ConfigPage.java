// Stand-in for the gateway host (com.garvozo.ignition): the config section, showing one config panel at a time.
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/** {@code /web/config}: starts with the alarm notification profiles; actions swap in their panels. */
public class ConfigPage extends GatewayPage implements IConfigPage {
    public ConfigPage(PageParameters parameters) {
        super(parameters);
        add(new Label("location", (IModel<String>) () -> {
            Pair<String, String> location = current().getMenuLocation();
            return location == null ? "" : "Config > " + location.getLeft() + " > " + location.getRight();
        }));
        add(new Label("title", (IModel<String>) () -> {
            IModel<String> title = current().getTitleModel();
            return title == null ? "" : title.getObject();
        }));
        add(new FeedbackPanel("feedback"));
        add(new NotificationProfilesPanel(this));
    }

    private ConfigPanel current() {
        return (ConfigPanel) get(ConfigPanel.PANEL_ID);
    }

    @Override
    public void setConfigPanel(ConfigPanel panel) {
        current().replaceWith(panel);
    }
}
