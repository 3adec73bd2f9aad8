// Stand-in for the gateway host (com.garvozo.ignition): the frame of the gateway's web pages (header, menu).
package com.garvozo.ignition.gateway.web.pages;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public abstract class GatewayPage extends WebPage {
    protected GatewayPage(PageParameters parameters) {
        super(parameters);
    }
}
