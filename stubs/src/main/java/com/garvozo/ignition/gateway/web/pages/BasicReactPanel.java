// Stand-in for the gateway host (com.garvozo.ignition): a panel whose content a module's script renders.
package com.garvozo.ignition.gateway.web.pages;

import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.Panel;

/** An empty element with the id {@code mountId}; the script at {@code jsPath} (loaded deferred) fills it. */
public class BasicReactPanel extends Panel {
    private final String jsPath;

    public BasicReactPanel(String id, String jsPath, String mountId) {
        super(id);
        this.jsPath = jsPath;
        WebMarkupContainer mount = new WebMarkupContainer("mount");
        mount.setMarkupId(mountId);
        mount.setOutputMarkupId(true);
        add(mount);
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);
        response.render(JavaScriptHeaderItem.forUrl(jsPath, "script-" + getMarkupId()).setDefer(true));
    }
}
