// Stand-in for the gateway host (com.garvozo.ignition): a config resource's menu action, showing its front-end component.
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;

import java.util.List;

import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.http.flow.AbortWithHttpErrorCodeException;

import com.google.gson.Gson;

/**
 * {@code /web/profiles/<profile>/action/<n>}: loads the action's script module, then mounts its component into the
 * page: {@code window.gatewayModules[moduleId][componentName](element, {name: profile})}.
 */
public class MenuActionPage extends GatewayPage {
    private final ReactComponentInfo component;

    public MenuActionPage(PageParameters parameters) {
        super(parameters);
        String profile = parameters.get("profile").toString("");
        int index = parameters.get("action").toInt(-1);
        ConfigurationManager config = IgnitionWebApp.get().getContext().getConfigurationManager();
        ExtensionPoint<?> ep = config.getResource(AlarmNotificationProfileConfig.META, profile)
            .map(r -> config.getExtensionPoint(r.config().type())).orElse(null);
        List<MenuAction> actions = ep == null ? List.of() : ep.getMenuActions();
        if (index < 0 || index >= actions.size()) {
            throw new AbortWithHttpErrorCodeException(404, "No such action for profile " + profile);
        }
        MenuAction action = actions.get(index);
        component = action.getComponent();

        add(new Label("profile", profile));
        add(new Label("title", action.getTitle()));
        add(new Label("description", action.getDescription()));
        Gson gson = new Gson();
        add(new Label("mount", "window.addEventListener('load', function () {\n"
            + "  var el = document.getElementById('component-root');\n"
            + "  var module = (window.gatewayModules || {})[" + gson.toJson(component.getModule().getModuleId()) + "];\n"
            + "  var mount = module && module[" + gson.toJson(component.getComponentName()) + "];\n"
            + "  if (mount) { mount(el, {name: " + gson.toJson(profile) + "}); }\n"
            + "  else { el.textContent = 'The component did not load.'; }\n"
            + "});").setEscapeModelStrings(false));
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);
        response.render(JavaScriptHeaderItem.forUrl(component.getModule().getPath()));
    }
}
