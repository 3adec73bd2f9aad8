// Stand-in for the gateway host (com.garvozo.ignition): an action offered in a config resource's menu.
package com.garvozo.ignition.gateway.web.nav;

public class MenuAction {
    private final String title;
    private final String description;
    private final ReactComponentInfo component;

    public MenuAction(String title, String description, ReactComponentInfo component) {
        this.title = title;
        this.description = description;
        this.component = component;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ReactComponentInfo getComponent() {
        return component;
    }
}
