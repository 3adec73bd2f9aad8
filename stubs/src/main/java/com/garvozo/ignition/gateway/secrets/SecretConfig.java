// Stand-in for the gateway host (com.garvozo.ignition): a secret as it appears in a config's JSON.
package com.garvozo.ignition.gateway.secrets;

/**
 * @param type  "Embedded": the secret is held in the config itself
 * @param value the secret (the stand-in does not encrypt embedded secrets)
 */
public record SecretConfig(String type, String value) {
    public static final String EMBEDDED = "Embedded";

    public static SecretConfig embedded(String plaintext) {
        return new SecretConfig(EMBEDDED, plaintext);
    }
}
