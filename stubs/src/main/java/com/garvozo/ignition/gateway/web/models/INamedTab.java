// Stand-in for the gateway host (com.garvozo.ignition): a named tab a module adds to the gateway's status section.
package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.markup.html.WebMarkupContainer;

public interface INamedTab {
    String getName();

    String getTitleKey();

    WebMarkupContainer getPanel(String panelId);

    Iterable<String> getSearchTerms();
}
