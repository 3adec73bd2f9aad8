// Stand-in for the gateway host (com.garvozo.ignition): a named front-end component inside a script module.
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

public class ReactComponentInfo {
    private final String componentName;
    private final SystemJsModule module;

    public ReactComponentInfo(String componentName, SystemJsModule module) {
        this.componentName = componentName;
        this.module = module;
    }

    public String getComponentName() {
        return componentName;
    }

    public SystemJsModule getModule() {
        return module;
    }
}
