// Stand-in for the gateway host (com.garvozo.ignition): the editor a record field gets when its form meta names none.
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.FormComponent;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

/**
 * By field type: a check box (boolean), a list of the constants (enum), a list of the referenced records by
 * name (reference, editing its key field), else a text field as wide as the form meta says.
 */
public final class DefaultEditorSource implements IEditorSource {
    public static final DefaultEditorSource INSTANCE = new DefaultEditorSource();

    private DefaultEditorSource() {
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        SFieldMeta field = formMeta.getField();
        if (field instanceof BooleanField) {
            return new CheckBoxEditor(id, formMeta, editMode, record);
        }
        if (field instanceof EnumField<?> enumField) {
            return new ChoiceEditor(id, formMeta, editMode, record, field,
                new ArrayList<>(Arrays.asList(enumField.getType().getEnumConstants())), false);
        }
        if (field instanceof ReferenceField<?> reference) {
            List<Object> keys = new ArrayList<>();
            for (SRecordInstance r : IgnitionWebApp.get().getContext().getPersistenceInterface()
                .query(new SQuery<>(reference.getReferencedMeta()))) {
                keys.add(r.getObject(r.getMeta().getPrimaryKey()));
            }
            return new ChoiceEditor(id, formMeta, editMode, record, reference.getKeyField(), keys, true);
        }
        int width = formMeta.getWidth() > 0 ? formMeta.getWidth() : 30;
        return new TextFieldEditorSource(width).newEditorComponent(id, editMode, record, formMeta);
    }

    private static <C extends FormComponent<?>> C labelled(C component, FormMeta formMeta) {
        formMeta.installValidators(component);
        component.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
        return component;
    }

    static class CheckBoxEditor extends AbstractEditor {
        CheckBoxEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
            super(id, formMeta, editMode, record);
            add(labelled(new CheckBox("editor"), formMeta));
        }
    }

    static class ChoiceEditor extends AbstractEditor {
        ChoiceEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record, SFieldMeta edited,
                     List<Object> choices, boolean nullValid) {
            super(id, formMeta, editMode, record);
            DropDownChoice<Object> choice = new FieldChoice("editor", edited, choices);
            choice.setNullValid(nullValid);
            choice.setChoiceRenderer(new ChoiceRenderer<>() {
                @Override
                public Object getDisplayValue(Object value) {
                    return formMeta.getField() instanceof ReferenceField<?> ref ? referencedName(ref, value) : value;
                }
            });
            add(labelled(choice, formMeta));
        }
    }

    private static final class FieldChoice extends DropDownChoice<Object> implements IRecordFieldComponent {
        private final SFieldMeta field;

        FieldChoice(String id, SFieldMeta field, List<Object> choices) {
            super(id, choices);
            this.field = field;
        }

        @Override
        public SFieldMeta getFieldMeta() {
            return field;
        }
    }

    /** The referenced record's "Name" field, else its key. */
    private static Object referencedName(ReferenceField<?> reference, Object key) {
        SFieldMeta name = reference.getReferencedMeta().getFieldMetas().stream()
            .filter(f -> f.getFieldName().equals("Name")).findFirst().orElse(null);
        SRecordInstance record = reference.getReferencedMeta().getPrimaryKey() == null ? null
            : IgnitionWebApp.get().getContext().getPersistenceInterface().getDataSet()
                .findById(reference.getReferencedMeta(), ((Number) key).longValue());
        return record == null || name == null ? key : record.getObject(name);
    }
}
