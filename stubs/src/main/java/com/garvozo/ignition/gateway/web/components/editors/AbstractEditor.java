// Stand-in for the gateway host (com.garvozo.ignition): base of a record field's form editor.
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IComponentInheritedModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.IWrapModel;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

/**
 * The editor's children inherit a model over the record: each reads and writes the field it names
 * ({@link IRecordFieldComponent}), else the editor's field.
 */
public abstract class AbstractEditor extends Panel {
    private final FormMeta formMeta;

    protected AbstractEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id);
        this.formMeta = formMeta;
        setDefaultModel(new RecordModel(record, formMeta.getField()));
    }

    public FormMeta getFormMeta() {
        return formMeta;
    }

    private static final class RecordModel implements IComponentInheritedModel<Object> {
        private final SRecordInstance record;
        private final SFieldMeta field;

        RecordModel(SRecordInstance record, SFieldMeta field) {
            this.record = record;
            this.field = field;
        }

        @Override
        public Object getObject() {
            return record.getObject(field);
        }

        @Override
        public void setObject(Object value) {
            record.setObject(field, value);
        }

        @Override
        public <W> IWrapModel<W> wrapOnInheritance(Component component) {
            SFieldMeta target = component instanceof IRecordFieldComponent
                ? ((IRecordFieldComponent) component).getFieldMeta() : field;
            return new IWrapModel<>() {
                @SuppressWarnings("unchecked")
                @Override
                public W getObject() {
                    return (W) record.getObject(target);
                }

                @Override
                public void setObject(W value) {
                    record.setObject(target, value);
                }

                @Override
                public IModel<?> getWrappedModel() {
                    return RecordModel.this;
                }
            };
        }
    }
}
