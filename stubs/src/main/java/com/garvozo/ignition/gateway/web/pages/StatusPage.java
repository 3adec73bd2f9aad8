// Stand-in for the gateway host (com.garvozo.ignition): the status section, one tab per module status panel.
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/** {@code /web/status/<tab>}: the tab's panel (the first tab when none is named). */
public class StatusPage extends GatewayPage {
    public StatusPage(PageParameters parameters) {
        super(parameters);
        List<INamedTab> tabs = IgnitionWebApp.get().getStatusTabs();
        String wanted = parameters.get("tab").toOptionalString();
        INamedTab current = tabs.stream().filter(t -> t.getName().equals(wanted)).findFirst()
            .orElse(tabs.isEmpty() ? null : tabs.get(0));

        add(new ListView<>("tab", tabs) {
            @Override
            protected void populateItem(ListItem<INamedTab> item) {
                INamedTab tab = item.getModelObject();
                BookmarkablePageLink<Void> link = new BookmarkablePageLink<>("link", StatusPage.class,
                    new PageParameters().set("tab", tab.getName()));
                link.add(new Label("title", new LenientResourceModel(tab.getTitleKey())));
                if (tab == current) {
                    link.add(AttributeModifier.append("class", "current"));
                }
                item.add(link);
            }
        });
        add(new Label("title", current == null ? null : new LenientResourceModel(current.getTitleKey()))
            .setVisible(current != null));
        add(current == null ? new Label("panel", "No module adds a status tab.") : current.getPanel("panel"));
    }
}
