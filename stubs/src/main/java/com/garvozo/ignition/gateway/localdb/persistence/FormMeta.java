// Stand-in for the gateway host (com.garvozo.ignition): how a record field appears in the record edit form.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SFieldMeta;

public class FormMeta {
    private final SFieldMeta field;
    private final List<IValidator<?>> validators = new CopyOnWriteArrayList<>();
    private volatile IEditorSource editorSource;
    private volatile boolean visible = true;
    private volatile Category category;
    private volatile int width;

    /** @param editorSource the field's editor; null for the form's default editor for the field's type */
    public FormMeta(SFieldMeta field, IEditorSource editorSource) {
        this.field = field;
        this.editorSource = editorSource;
    }

    /** The form meta of a record field, null if it has none. */
    public static FormMeta of(SFieldMeta field) {
        return (FormMeta) field.getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public SFieldMeta getField() {
        return field;
    }

    /** Bundle key of the field's label: {@code <RecordClass>.<Field>.Name}. */
    public String getFieldNameKey() {
        return keyPrefix() + ".Name";
    }

    /** Bundle key of the field's description: {@code <RecordClass>.<Field>.Desc}. */
    public String getFieldDescriptionKey() {
        return keyPrefix() + ".Desc";
    }

    private String keyPrefix() {
        return field.getRecordMeta().getRecordClass().getSimpleName() + "." + field.getFieldName();
    }

    public IEditorSource getEditorSource() {
        return editorSource;
    }

    public void setEditorSource(IEditorSource editorSource) {
        this.editorSource = editorSource;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The category the field is shown in, null if none includes it. */
    public Category getCategory() {
        return category;
    }

    void setCategory(Category category) {
        this.category = category;
    }

    /** Width of the field's text editor in characters, 0 for the editor's default. */
    public int getWidth() {
        return width;
    }

    void setWidth(int width) {
        this.width = width;
    }

    public void addValidator(IValidator<?> validator) {
        validators.add(validator);
    }

    /** Adds the field's validators to the editor's form component. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void installValidators(FormComponent component) {
        validators.forEach(v -> component.add((IValidator) v));
    }
}
