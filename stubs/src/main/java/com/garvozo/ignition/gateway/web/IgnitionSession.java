// Stand-in for the gateway host (com.garvozo.ignition): the web session; its messages show on the next page.
package com.garvozo.ignition.gateway.web;

import org.apache.wicket.Session;
import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.request.Request;

public class IgnitionSession extends WebSession {
    public IgnitionSession(Request request) {
        super(request);
    }

    public static IgnitionSession get() {
        return (IgnitionSession) Session.get();
    }
}
