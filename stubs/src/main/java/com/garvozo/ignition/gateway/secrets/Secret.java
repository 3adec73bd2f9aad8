// Stand-in for the gateway host (com.garvozo.ignition): a secret read from its config.
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.gateway.model.GatewayContext;

public final class Secret {
    private final String plaintext;

    private Secret(String plaintext) {
        this.plaintext = plaintext;
    }

    /** The secret of the config; only embedded secrets are known. */
    public static Secret create(GatewayContext context, SecretConfig config) {
        if (!SecretConfig.EMBEDDED.equals(config.type())) {
            throw new IllegalArgumentException("Unknown secret type '" + config.type() + "'");
        }
        return new Secret(config.value());
    }

    public String getPlaintext() {
        return plaintext;
    }
}
