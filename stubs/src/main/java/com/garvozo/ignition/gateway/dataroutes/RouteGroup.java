// Stand-in for the gateway host (com.garvozo.ignition): the HTTP routes one module mounts under its path.
package com.garvozo.ignition.gateway.dataroutes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class RouteGroup {
    /** Answers a request; the returned object is written as the response body. */
    @FunctionalInterface
    public interface RouteHandler {
        Object handle(RequestContext request, HttpServletResponse response) throws Exception;
    }

    private final List<Route> routes = new ArrayList<>();

    public Route newRoute(String path) {
        return new Route(path);
    }

    public synchronized List<Route> getRoutes() {
        return new ArrayList<>(routes);
    }

    public class Route {
        private final String[] segments;
        private RouteHandler handler;
        private String type = "text/plain";
        private WicketAccessControl access;

        private Route(String path) {
            this.segments = split(path);
        }

        public Route handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        public Route type(String mimeType) {
            this.type = mimeType;
            return this;
        }

        public Route restrict(WicketAccessControl access) {
            this.access = access;
            return this;
        }

        public void mount() {
            if (handler == null) {
                throw new IllegalStateException("Route " + String.join("/", segments) + " has no handler");
            }
            synchronized (RouteGroup.this) {
                routes.add(this);
            }
        }

        public RouteHandler getHandler() {
            return handler;
        }

        public String getType() {
            return type;
        }

        public WicketAccessControl getAccess() {
            return access;
        }

        /** The path parameters if {@code path} matches this route (":name" segments match one segment), else null. */
        public Map<String, String> match(String path) {
            String[] given = split(path);
            if (given.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].startsWith(":")) {
                    params.put(segments[i].substring(1), given[i]);
                } else if (!segments[i].equals(given[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private static String[] split(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }
}
