// Stand-in for the gateway host (com.garvozo.ignition): base of a module's named status tab.
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.INamedTab;

public abstract class AbstractNamedTab implements INamedTab {
    private final String name;
    private final String titleKey;

    /** @param categoryName the status category of the tab (the stand-in's status page lists all tabs together) */
    protected AbstractNamedTab(String name, String categoryName, String titleKey) {
        this.name = name;
        this.titleKey = titleKey;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }
}
