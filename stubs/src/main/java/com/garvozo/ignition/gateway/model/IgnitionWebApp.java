// Stand-in for the gateway host (com.garvozo.ignition): the gateway's Wicket application (status and config pages).
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.ConfigPage;
import com.garvozo.ignition.gateway.web.pages.MenuActionPage;
import com.garvozo.ignition.gateway.web.pages.ResourceProfilesPage;
import com.garvozo.ignition.gateway.web.pages.StatusPage;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.Session;
import org.apache.wicket.page.PageManager;
import org.apache.wicket.pageStore.InMemoryPageStore;
import org.apache.wicket.pageStore.RequestPageStore;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;
import org.apache.wicket.resource.loader.IStringResourceLoader;

public class IgnitionWebApp extends WebApplication {
    private final GatewayContext context;
    private final List<INamedTab> statusTabs = new CopyOnWriteArrayList<>();

    public IgnitionWebApp(GatewayContext context) {
        this.context = context;
    }

    public static IgnitionWebApp get() {
        return (IgnitionWebApp) Application.get();
    }

    public GatewayContext getContext() {
        return context;
    }

    public void addStatusTabs(List<? extends INamedTab> tabs) {
        statusTabs.addAll(tabs);
    }

    public List<INamedTab> getStatusTabs() {
        return statusTabs;
    }

    @Override
    public Class<? extends Page> getHomePage() {
        return StatusPage.class;
    }

    @Override
    public RuntimeConfigurationType getConfigurationType() {
        // Fixed to deployment mode in this stub, whereas Wicket's WebApplication reads the mode
        // from its configuration setting (a system property or an init parameter) and falls back
        // to development when none is set.
        return RuntimeConfigurationType.DEPLOYMENT;
    }

    @Override
    public Session newSession(Request request, Response response) {
        return new IgnitionSession(request);
    }

    @Override
    protected void init() {
        super.init();
        // Turns off the strict Content-Security-Policy that Wicket applies by default, so inline
        // scripts and styles on these pages are not blocked.
        getCspSettings().blocking().disabled();
        getMarkupSettings().setStripWicketTags(true);
        getResourceSettings().getStringResourceLoaders().add(new BundleStringResourceLoader());
        // Pages stay in memory as they are (records and profiles need not be serializable).
        setPageManagerProvider(() -> new PageManager(new RequestPageStore(new InMemoryPageStore(getName(), 50))));
        mountPage("/status/#{tab}", StatusPage.class);
        mountPage("/config", ConfigPage.class);
        mountPage("/profiles", ResourceProfilesPage.class);
        mountPage("/profiles/${profile}/action/${action}", MenuActionPage.class);
    }

    /** Texts of the gateway's bundles (BundleUtil), e.g. the module's labels and validation messages. */
    private static final class BundleStringResourceLoader implements IStringResourceLoader {
        @Override
        public String loadStringResource(Class<?> clazz, String key, Locale locale, String style, String variation) {
            return BundleUtil.get().getString(locale == null ? Locale.getDefault() : locale, key);
        }

        @Override
        public String loadStringResource(Component component, String key, Locale locale, String style,
                                         String variation) {
            return loadStringResource((Class<?>) null, key, locale, style, variation);
        }
    }
}
