// Stand-in for the gateway host (com.garvozo.ignition): the form that edits one or more records, a section per category.
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.editors.DefaultEditorSource;
import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

/**
 * For each record, one section per {@link Category} of its fields (in category order; advanced ones folded), with
 * the visible fields' editors and validators. Saving stores the records and returns to the destination panel.
 */
public class RecordEditForm extends ConfigPanel {
    private final IConfigPage configPage;
    private final ConfigPanel destinationPanel;
    private final List<SRecordInstance> records;

    public RecordEditForm(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> titleModel,
                          SRecordInstance... records) {
        super(titleModel);
        this.configPage = configPage;
        this.destinationPanel = destinationPanel;
        this.records = new ArrayList<>(Arrays.asList(records));
        SRecordInstance first = records[0];
        RecordEditMode mode = first.getObject(first.getMeta().getPrimaryKey()) == null
            ? RecordEditMode.ADD : RecordEditMode.EDIT;

        Form<Void> form = new Form<>("form") {
            @Override
            protected void onSubmit() {
                RecordEditForm.this.onSubmit(mode, RecordEditForm.this.records);
            }
        };
        RepeatingView sections = new RepeatingView("category");
        for (SRecordInstance record : records) {
            for (Map.Entry<Category, List<FormMeta>> section : categories(record).entrySet()) {
                sections.add(newSection(sections.newChildId(), section.getKey(), section.getValue(), mode, record));
            }
        }
        form.add(sections);
        form.add(new Button("save"));
        form.add(new Link<Void>("cancel") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(destinationPanel);
            }
        });
        add(form);
    }

    /** The visible fields of the record by category, categories in their order. */
    private static Map<Category, List<FormMeta>> categories(SRecordInstance record) {
        Map<Category, List<FormMeta>> byCategory = new LinkedHashMap<>();
        for (SFieldMeta field : record.getMeta().getFieldMetas()) {
            FormMeta formMeta = FormMeta.of(field);
            if (formMeta != null && formMeta.isVisible() && formMeta.getCategory() != null) {
                byCategory.computeIfAbsent(formMeta.getCategory(), c -> new ArrayList<>()).add(formMeta);
            }
        }
        Map<Category, List<FormMeta>> sorted = new LinkedHashMap<>();
        byCategory.keySet().stream().sorted(Comparator.comparingInt(Category::getOrder))
            .forEach(c -> sorted.put(c, byCategory.get(c)));
        return sorted;
    }

    private WebMarkupContainer newSection(String id, Category category, List<FormMeta> fields, RecordEditMode mode,
                                          SRecordInstance record) {
        WebMarkupContainer section = new WebMarkupContainer(id);
        if (category.isAdvanced()) {
            section.add(AttributeModifier.remove("open"));
        }
        section.add(new Label("title", new LenientResourceModel(category.getTitleKey())));
        RepeatingView rows = new RepeatingView("field");
        for (FormMeta formMeta : fields) {
            WebMarkupContainer row = new WebMarkupContainer(rows.newChildId());
            row.add(new Label("name", new LenientResourceModel(formMeta.getFieldNameKey())));
            IEditorSource editor = formMeta.getEditorSource() != null ? formMeta.getEditorSource()
                : DefaultEditorSource.INSTANCE;
            row.add(editor.newEditorComponent("editor", mode, record, formMeta));
            row.add(new Label("desc", () -> getString(formMeta.getFieldDescriptionKey(), null, "")));
            rows.add(row);
        }
        section.add(rows);
        return section;
    }

    /** Saves the records, then shows the destination panel with a message; a refused save stays on the form. */
    protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
        try {
            for (SRecordInstance record : records) {
                IgnitionWebApp.get().getContext().getPersistenceInterface().save(record);
            }
        } catch (IllegalArgumentException e) {
            error(e.getMessage());
            return;
        }
        IgnitionSession.get().info(getString("RecordEditForm.Saved", null, "Saved."));
        configPage.setConfigPanel(destinationPanel);
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return destinationPanel.getMenuLocation();
    }
}
