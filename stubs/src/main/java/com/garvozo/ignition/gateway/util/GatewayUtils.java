// Stand-in for the gateway host (com.garvozo.ignition): file helpers.
package com.garvozo.ignition.gateway.util;

import java.io.File;

public final class GatewayUtils {
    private GatewayUtils() {
    }

    /** The sub-folder, created if it does not exist. */
    public static File getSubDir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create folder " + dir);
        }
        return dir;
    }
}
