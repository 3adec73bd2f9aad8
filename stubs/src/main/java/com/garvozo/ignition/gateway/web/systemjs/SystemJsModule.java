// Stand-in for the gateway host (com.garvozo.ignition): a front-end script module (id and path of its file).
package com.garvozo.ignition.gateway.web.systemjs;

public class SystemJsModule {
    private final String moduleId;
    private final String path;

    public SystemJsModule(String moduleId, String path) {
        this.moduleId = moduleId;
        this.path = path;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getPath() {
        return path;
    }
}
