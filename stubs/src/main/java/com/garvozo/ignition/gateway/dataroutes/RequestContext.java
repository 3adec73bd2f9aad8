// Stand-in for the gateway host (com.garvozo.ignition): one HTTP request to a module route.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {
    private final GatewayContext context;
    private final HttpServletRequest request;
    private final Map<String, String> pathParameters;

    public RequestContext(GatewayContext context, HttpServletRequest request, Map<String, String> pathParameters) {
        this.context = context;
        this.request = request;
        this.pathParameters = pathParameters;
    }

    public GatewayContext getGatewayContext() {
        return context;
    }

    /** A path parameter (":name" in the route), else the query parameter of that name. */
    public String getParameter(String name) {
        String value = pathParameters.get(name);
        return value != null ? value : request.getParameter(name);
    }
}
