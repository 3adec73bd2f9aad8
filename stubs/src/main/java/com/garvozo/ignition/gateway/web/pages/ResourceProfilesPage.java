// Stand-in for the gateway host (com.garvozo.ignition): the alarm notification profiles kept as config resources.
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.request.mapper.parameter.PageParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * {@code /web/profiles}: per profile resource, the settings form its extension point describes
 * ({@link ExtensionPoint#getWebUiComponent}: sections by form category, advanced ones folded) filled with the
 * resource's values, and the extension point's menu actions.
 */
public class ResourceProfilesPage extends GatewayPage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    /** One field of the form. */
    private record Field(String label, String value, String description) {
    }

    public ResourceProfilesPage(PageParameters parameters) {
        super(parameters);
        ConfigurationManager config = IgnitionWebApp.get().getContext().getConfigurationManager();
        List<String> names = config.getResources(AlarmNotificationProfileConfig.RESOURCE_TYPE).stream()
            .map(r -> r.getResourcePath().getName()).toList();
        add(new Label("none", "There are no alarm notification profile resources.").setVisible(names.isEmpty()));
        add(new ListView<>("profile", names) {
            @Override
            protected void populateItem(ListItem<String> item) {
                populateProfile(item, config, item.getModelObject());
            }
        });
    }

    private static void populateProfile(ListItem<String> item, ConfigurationManager config, String name) {
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource =
            config.getResource(AlarmNotificationProfileConfig.META, name).orElseThrow();
        ExtensionPoint<?> ep = config.getExtensionPoint(resource.config().type());
        JsonObject form = ep == null ? null : ep.getWebUiComponent(ExtensionPoint.ComponentType.SETTINGS_FORM)
            .map(WebUiComponent::toJson).orElse(null);
        item.add(new Label("name", name));
        item.add(new Label("type", resource.config().type()));
        item.add(new Label("resourceType", form == null ? "" : form.get("resourceType").getAsString()));

        Map<String, List<Field>> sections = new LinkedHashMap<>();
        if (form != null) {
            collect(form.getAsJsonObject("baseSchema"), GSON.toJsonTree(resource.config().profile()), "GENERAL", sections);
            collect(form.getAsJsonObject("settingsSchema"), GSON.toJsonTree(resource.config().settings()), "SETTINGS",
                sections);
        }
        List<String> advanced = new ArrayList<>();
        if (form != null) {
            form.getAsJsonArray("advancedCategories").forEach(c -> advanced.add(c.getAsString()));
        }
        item.add(new ListView<>("section", new ArrayList<>(sections.keySet())) {
            @Override
            protected void populateItem(ListItem<String> section) {
                if (advanced.contains(section.getModelObject())) {
                    section.add(AttributeModifier.remove("open"));
                }
                section.add(new Label("title", section.getModelObject()));
                section.add(new ListView<>("field", sections.get(section.getModelObject())) {
                    @Override
                    protected void populateItem(ListItem<Field> row) {
                        row.add(new Label("label", row.getModelObject().label()));
                        row.add(new Label("value", row.getModelObject().value()));
                        row.add(new Label("desc", row.getModelObject().description()));
                    }
                });
            }
        });
        item.add(new Label("json", form == null ? "" : GSON.toJson(form)));

        List<MenuAction> actions = ep == null ? List.of() : ep.getMenuActions();
        item.add(new ListView<>("action", actions) {
            @Override
            protected void populateItem(ListItem<MenuAction> action) {
                BookmarkablePageLink<Void> link = new BookmarkablePageLink<>("link", MenuActionPage.class,
                    new PageParameters().set("profile", name).set("action", action.getIndex()));
                link.add(new Label("title", action.getModelObject().getTitle()));
                link.add(AttributeModifier.replace("title", action.getModelObject().getDescription()));
                action.add(link);
            }
        });
        item.add(new WebMarkupContainer("noForm").setVisible(form == null));
    }

    /** The schema's fields with their values, by form category (nested objects flattened, secrets hidden). */
    private static void collect(JsonObject schema, JsonElement values, String category, Map<String, List<Field>> out) {
        JsonObject properties = schema.getAsJsonObject("properties");
        JsonObject valueObject = values != null && values.isJsonObject() ? values.getAsJsonObject() : new JsonObject();
        for (String name : properties.keySet()) {
            JsonObject property = properties.getAsJsonObject(name);
            JsonElement value = valueObject.get(name);
            String fieldType = text(property, "x-form-field");
            if (property.has("properties") && !"SECRET".equals(fieldType)) {
                collect(property, value, category, out);
                continue;
            }
            String shown = value == null || value.isJsonNull() ? ""
                : "SECRET".equals(fieldType) ? "\u2022\u2022\u2022\u2022\u2022\u2022"
                : value.isJsonPrimitive() ? value.getAsString() : value.toString();
            String section = property.has("x-form-category") ? text(property, "x-form-category") : category;
            out.computeIfAbsent(section, s -> new ArrayList<>()).add(new Field(
                property.has("title") ? text(property, "title") : name, shown, text(property, "description")));
        }
    }

    private static String text(JsonObject object, String member) {
        JsonElement e = object.get(member);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
