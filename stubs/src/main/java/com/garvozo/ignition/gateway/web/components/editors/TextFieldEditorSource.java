// Stand-in for the gateway host (com.garvozo.ignition): the text field editor of a record field.
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.validation.ValidationError;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public class TextFieldEditorSource implements IEditorSource {
    private final int size;

    public TextFieldEditorSource(int size) {
        this.size = size;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        return new StringEditor(id, formMeta, editMode, record);
    }

    public class StringEditor extends AbstractEditor {
        public StringEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
            super(id, formMeta, editMode, record);
            FormComponent<?> editor = createFormComponent("editor");
            editor.add(AttributeModifier.replace("size", size));
            formMeta.installValidators(editor);
            editor.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
            add(editor);
        }

        protected FormComponent<?> createFormComponent(String id) {
            return new PersistentFieldTextField(id);
        }

        /** A text field over the editor's record field; input the field cannot convert (e.g. "abc" for a number) is refused. */
        public class PersistentFieldTextField extends TextField<String> implements IRecordFieldComponent {
            public PersistentFieldTextField(String id) {
                super(id);
            }

            @Override
            public void convertInput() {
                super.convertInput();
                String input = getConvertedInput();
                SFieldMeta field = getFieldMeta();
                if (input != null) {
                    try {
                        field.getRecordMeta().newInstance().setObject(field, input);
                    } catch (RuntimeException e) {
                        error(new ValidationError("'" + input + "' is not a valid value for " + getLabel().getObject() + "."));
                    }
                }
            }

            @Override
            public SFieldMeta getFieldMeta() {
                return getFormMeta().getField();
            }
        }
    }
}
