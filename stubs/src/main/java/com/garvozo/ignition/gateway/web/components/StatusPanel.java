// Stand-in for the gateway host (com.garvozo.ignition): a titled status panel with one component per item, refreshing itself.
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.time.Duration;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public abstract class StatusPanel<T> extends Panel {
    protected StatusPanel(String id, String titleKey, IModel<List<T>> model) {
        super(id, model);
        setOutputMarkupId(true);
        add(new AjaxSelfUpdatingTimerBehavior(Duration.ofSeconds(3)));
        add(new Label("title", new LenientResourceModel(titleKey)));
        add(new ListView<>("items", model) {
            @Override
            protected void populateItem(ListItem<T> item) {
                item.add(newItemComponent("item", item.getModelObject()));
            }
        });
        add(new WebMarkupContainer("none") {
            @Override
            protected void onConfigure() {
                super.onConfigure();
                setVisible(model.getObject().isEmpty());
            }
        });
    }

    protected abstract Component newItemComponent(String id, T modelObject);
}
