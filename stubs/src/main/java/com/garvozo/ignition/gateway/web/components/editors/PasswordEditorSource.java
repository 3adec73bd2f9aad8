// Stand-in for the gateway host (com.garvozo.ignition): the password editor of a record field.
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.PasswordTextField;

import simpleorm.dataset.SRecordInstance;

public class PasswordEditorSource implements IEditorSource {
    private static final PasswordEditorSource INSTANCE = new PasswordEditorSource();

    public static PasswordEditorSource getSharedInstance() {
        return INSTANCE;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        return new PasswordEditor(id, formMeta, editMode, record);
    }

    /** The stored password is never sent to the browser; an empty input keeps it, anything else replaces it. */
    static class PasswordEditor extends AbstractEditor {
        PasswordEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
            super(id, formMeta, editMode, record);
            PasswordTextField editor = new PasswordTextField("editor") {
                @Override
                public void updateModel() {
                    if (StringUtils.isNotEmpty(getConvertedInput())) {
                        super.updateModel();
                    }
                }
            };
            editor.setRequired(false);
            formMeta.installValidators(editor);
            editor.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
            add(editor);
        }
    }
}
