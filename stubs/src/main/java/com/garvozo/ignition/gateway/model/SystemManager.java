// Stand-in for the gateway host (com.garvozo.ignition): the gateway's folders.
package com.garvozo.ignition.gateway.model;

import java.io.File;

public class SystemManager {
    private final File tempDir;

    public SystemManager(File tempDir) {
        this.tempDir = tempDir;
    }

    /** The gateway's folder for temporary files (it exists). */
    public File getTempDir() {
        tempDir.mkdirs();
        return tempDir;
    }
}
