// Stand-in for the gateway host (com.garvozo.ignition): makes the form editor of one record field.
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import simpleorm.dataset.SRecordInstance;

public interface IEditorSource {
    Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta);
}
