// Stand-in for the gateway host (com.garvozo.ignition): the gateway's HTTP server (module routes, mounted resources, Wicket pages).
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.wicket.protocol.http.WicketFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves on localhost: module routes under {@code /data/<alias>/...}, a module's mounted resource folder under
 * {@code /res/<alias>/...}, and the gateway's Wicket pages under {@code /web/...} (status tabs, config pages).
 */
public class GatewayWebServer {
    private static final Logger LOG = Logger.getLogger(GatewayWebServer.class);

    private final GatewayContext context;
    private final IgnitionWebApp webApp;
    private final Map<String, RouteGroup> routes = new ConcurrentHashMap<>();
    private final Map<String, ClassLoader> resourceLoaders = new ConcurrentHashMap<>();
    private final Map<String, String> resourceFolders = new ConcurrentHashMap<>();
    private Server server;

    public GatewayWebServer(GatewayContext context) {
        this.context = context;
        this.webApp = new IgnitionWebApp(context);
    }

    public void mount(AbstractGatewayModuleHook hook) {
        String alias = hook.getMountPathAlias()
            .orElseThrow(() -> new IllegalArgumentException(hook.getClass().getName() + " gives no mount path alias"));
        RouteGroup group = new RouteGroup();
        hook.mountRouteHandlers(group);
        routes.put(alias, group);
        hook.getMountedResourceFolder().ifPresent(folder -> {
            resourceFolders.put(alias, folder);
            resourceLoaders.put(alias, hook.getClass().getClassLoader());
        });
        webApp.addStatusTabs(hook.getStatusPanels());
    }

    public void start(int port) {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addServlet(new ServletHolder(new RouteServlet()), "/data/*");
        handler.addServlet(new ServletHolder(new ResourceServlet()), "/res/*");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                if ("/".equals(req.getRequestURI())) {
                    resp.sendRedirect("/web/");
                } else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        }), "/");
        FilterHolder wicket = new FilterHolder(new WicketFilter(webApp));
        wicket.setInitParameter(WicketFilter.FILTER_MAPPING_PARAM, "/web/*");
        handler.addFilter(wicket, "/web/*", EnumSet.of(DispatcherType.REQUEST));

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(handler);
        try {
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("Web server could not start on port " + port, e);
        }
    }

    public void stop() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                LOG.error("Web server did not stop cleanly", e);
            }
            server = null;
        }
    }

    /** {@code /data/<alias>/<route path>}: the route's handler answers; what it returns is the body. */
    private class RouteServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] aliasAndPath = splitAlias(req.getPathInfo());
            RouteGroup group = aliasAndPath == null ? null : routes.get(aliasAndPath[0]);
            if (group != null) {
                for (RouteGroup.Route route : group.getRoutes()) {
                    Map<String, String> params = route.match(aliasAndPath[1]);
                    if (params != null) {
                        answer(route, params, req, resp);
                        return;
                    }
                }
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }

        private void answer(RouteGroup.Route route, Map<String, String> params, HttpServletRequest req,
                            HttpServletResponse resp) throws IOException {
            if (route.getAccess() != null && !route.getAccess().canAccess(req)) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            Object body;
            try {
                body = route.getHandler().handle(new RequestContext(context, req, params), resp);
            } catch (Exception e) {
                LOG.error("Route " + req.getRequestURI() + " failed", e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
                return;
            }
            if (body != null && !resp.isCommitted()) {
                resp.setContentType(route.getType());
                resp.setCharacterEncoding("UTF-8");
                resp.setHeader("Cache-Control", "no-store");
                resp.getWriter().write(body.toString());
            }
        }
    }

    /** {@code /res/<alias>/<file>}: the file from the module's mounted folder on its class path. */
    private class ResourceServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] aliasAndPath = splitAlias(req.getPathInfo());
            String folder = aliasAndPath == null ? null : resourceFolders.get(aliasAndPath[0]);
            URL url = folder == null || aliasAndPath[1].contains("..") ? null
                : resourceLoaders.get(aliasAndPath[0]).getResource(folder + "/" + aliasAndPath[1]);
            if (url == null || aliasAndPath[1].endsWith("/")) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String type = getServletContext().getMimeType(aliasAndPath[1]);
            resp.setContentType(type == null ? "application/octet-stream" : type);
            resp.setHeader("Cache-Control", "no-cache");
            try (InputStream in = url.openStream()) {
                in.transferTo(resp.getOutputStream());
            }
        }
    }

    /** "/sip/status/profiles" -> {"sip", "status/profiles"}; null without an alias. */
    private static String[] splitAlias(String pathInfo) {
        if (pathInfo == null || pathInfo.length() < 2) {
            return null;
        }
        int slash = pathInfo.indexOf('/', 1);
        return slash < 0 ? new String[]{pathInfo.substring(1), ""}
            : new String[]{pathInfo.substring(1, slash), pathInfo.substring(slash + 1)};
    }
}
