// Stand-in for the gateway host (com.garvozo.ignition): checks of config values; each adds a message for its field when it fails.
package com.garvozo.ignition.gateway.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class ValidationUtils {
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private ValidationUtils() {
    }

    /**
     * Blank, or a host name (RFC 1123), an IPv4 address or a bracketed IPv6 address, optionally followed by
     * ":port" (a gateway address often carries its port).
     */
    public static void checkValidHostnameOrNull(ValidationErrors.Builder errors, String field, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        String host = value;
        int colon = value.lastIndexOf(':');
        if (colon > value.lastIndexOf(']')) {
            host = value.substring(0, colon);
            if (!isPort(value.substring(colon + 1))) {
                errors.addFieldMessage(field, "'" + value + "' has no valid port after ':'");
                return;
            }
        }
        if (!isHostname(host)) {
            errors.addFieldMessage(field, "'" + value + "' is not a valid hostname");
        }
    }

    private static boolean isHostname(String host) {
        if (host.startsWith("[") && host.endsWith("]")) {
            return isInetAddress(host.substring(1, host.length() - 1)) && host.contains(":");
        }
        if (IPV4.matcher(host).matches()) {
            return isInetAddress(host);
        }
        if (host.length() > 253) {
            return false;
        }
        for (String label : host.split("\\.", -1)) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPort(String s) {
        try {
            int port = Integer.parseInt(s);
            return port >= 1 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void checkPositive(ValidationErrors.Builder errors, String field, int value) {
        if (value <= 0) {
            errors.addFieldMessage(field, "must be positive, not " + value);
        }
    }

    public static void checkValidPort(ValidationErrors.Builder errors, String field, int value) {
        if (value < 1 || value > 65535) {
            errors.addFieldMessage(field, value + " is not a port (1-65535)");
        }
    }

    /** Blank, or an IP address or a name this machine resolves to one. */
    public static void checkValidInetAddressOrNull(ValidationErrors.Builder errors, String field, String value) {
        if (value != null && !value.isBlank() && !isInetAddress(value)) {
            errors.addFieldMessage(field, "'" + value + "' is not a valid address");
        }
    }

    private static boolean isInetAddress(String value) {
        try {
            InetAddress.getByName(value.trim());
            return !value.isBlank();
        } catch (UnknownHostException | SecurityException e) {
            return false;
        }
    }
}
