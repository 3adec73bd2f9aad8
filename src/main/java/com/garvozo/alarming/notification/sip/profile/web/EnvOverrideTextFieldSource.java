/*
 * Supplies text-field editors whose content is locked to a JVM system property whenever that
 * property is set. newEditorComponent builds an EnvStringEditor. The editor and its inner text
 * field both ask the outer source, through hasEnvValue, whether the property named by envKey
 * exists. If it does, the editor disables itself and shows the property value in place of the
 * record's value.
 */
package com.garvozo.alarming.notification.sip.profile.web;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.TextFieldEditorSource;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;

import simpleorm.dataset.SRecordInstance;

public class EnvOverrideTextFieldSource extends TextFieldEditorSource {
    /**
     * Sentinel default; any set value of the property counts as present.
     */
    private static final String NO_KEY = "__none__";

    /**
     * Name of the system property checked on every call to hasEnvValue and getEnvValue.
     */
    String envKey;

    public class EnvStringEditor extends TextFieldEditorSource.StringEditor {
        public EnvStringEditor(String id,
                               FormMeta formMeta,
                               RecordEditMode editMode,
                               SRecordInstance record) {
            super(id, formMeta, editMode, record);
        }

        @Override
        public boolean isEnabled() {
            // Disabled while the property is set, so a stored value that is overridden cannot be
            // edited.
            return hasEnvValue() ? false : super.isEnabled();
        }

        protected FormComponent createFormComponent(String id) {
            return new EnvStringPersistentTextField(id);
        }

        protected class EnvStringPersistentTextField extends TextFieldEditorSource.StringEditor.PersistentFieldTextField {
            public EnvStringPersistentTextField(String id) {
                super(id);
            }

            @Override
            protected String getModelValue() {
                // Shows the property value in place of the record's stored value while the
                // property is set.
                return hasEnvValue() ? getEnvValue() : super.getModelValue();
            }
        }
    }

    public EnvOverrideTextFieldSource(int size, String envKey) {
        super(size);

        this.envKey = envKey;
    }

    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        return new EnvStringEditor(id, formMeta, editMode, record);
    }

    protected boolean hasEnvValue() {
        return !System.getProperty(envKey, NO_KEY).equals(NO_KEY);
    }

    protected String getEnvValue() {
        return System.getProperty(envKey);
    }
}
