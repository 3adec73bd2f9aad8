/*
 * A record field editor that lets the user pick a locale from a dropdown.
 * LanguageEditorSource.INSTANCE creates the editor for a form field. The constructor builds the
 * dropdown, installs the field's validators and label on it and adds it. The dropdown offers every
 * locale the JVM reports, sorted by display language and then display country. Each choice renders
 * as "Language (Country)", or "Language (General)" when the locale has no country.
 */
package com.garvozo.alarming.notification.sip.profile.web;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.AbstractEditor;
import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public class LanguageEditor extends AbstractEditor {
    /**
     * Stateless factory, so the shared INSTANCE can serve as any field's editor source.
     */
    public static class LanguageEditorSource implements IEditorSource {
        public static final LanguageEditorSource INSTANCE = new LanguageEditorSource();

        public Component newEditorComponent(String id,
                                            RecordEditMode editMode,
                                            SRecordInstance record,
                                            FormMeta formMeta) {
            return new LanguageEditor(id, formMeta, editMode, record);
        }
    }

    public LanguageEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, formMeta, editMode, record);

        LanguageDropdownChoice dropdown = new LanguageDropdownChoice("editor", record);
        // The validators declared in the field's form metadata run against the selected Locale.
        formMeta.installValidators(dropdown);

        // The label comes from the field's name resource key, and Wicket uses it in validation
        // messages for this dropdown.
        dropdown.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));

        add(dropdown);
    }

    private class LanguageDropdownChoice extends DropDownChoice<Locale> implements IRecordFieldComponent {
        public LanguageDropdownChoice(String id, SRecordInstance record) {
            super(id);

            List<Locale> choices = new ArrayList<>();

            for (Locale l : Locale.getAvailableLocales()) {
                choices.add(l);
            }

            // Names are compared in the JVM default locale's language and case-insensitively.
            // Locales that tie on both language and country compare equal, and Collections.sort is
            // stable, so those keep the order returned by getAvailableLocales.
            Collections.sort(choices, new Comparator<Locale>() {
                @Override
                public int compare(Locale o1, Locale o2) {
                    int r = o1.getDisplayLanguage().compareToIgnoreCase(o2.getDisplayLanguage());
                    if (r == 0) {
                        r = o1.getDisplayCountry().compareToIgnoreCase(o2.getDisplayCountry());
                    }
                    return r;
                }
            });

            setChoices(choices);

            setChoiceRenderer(new ChoiceRenderer<Locale>() {
                @Override
                public Object getDisplayValue(Locale value) {
                    // A null choice renders as null and is not formatted.
                    if (value == null) {
                        return null;
                    }

                    // For example, English with the country United States renders "English (United
                    // States)", and plain English renders "English (General)".
                    return String.format("%s (%s)",
                            value.getDisplayLanguage(),
                            StringUtils.isBlank(value.getDisplayCountry()) ? "General" : value.getDisplayCountry
                                    ());
                }
            });
        }

        /**
         * Lets the framework map this dropdown to the record field being edited.
         */
        public SFieldMeta getFieldMeta() {
            return LanguageEditor.this.getFormMeta().getField();
        }
    }
}
