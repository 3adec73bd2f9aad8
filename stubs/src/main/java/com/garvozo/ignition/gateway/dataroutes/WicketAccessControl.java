// Stand-in for the gateway host (com.garvozo.ignition): who may call a route of a gateway web section.
package com.garvozo.ignition.gateway.dataroutes;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

public final class WicketAccessControl {
    /**
     * The status section. The stand-in gateway has no web login, so it is open to this machine only: a request from
     * any other address is refused.
     */
    public static final WicketAccessControl STATUS_SECTION = new WicketAccessControl();

    private WicketAccessControl() {
    }

    public boolean canAccess(HttpServletRequest request) {
        try {
            return InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
