/*
 * Factory that the form system can call to build a VoiceSelectionEditor for a field. One shared
 * instance is kept in INSTANCE and handed out by getSharedInstance, while each newEditorComponent
 * call creates a fresh editor.
 */
package com.garvozo.alarming.notification.sip.profile.web;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;

import org.apache.wicket.Component;

import simpleorm.dataset.SRecordInstance;

public class VoiceSelectionEditorSource implements IEditorSource
{
    static final VoiceSelectionEditorSource INSTANCE = new VoiceSelectionEditorSource();

    public static VoiceSelectionEditorSource getSharedInstance() {
        return INSTANCE;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta)
    {
        return new VoiceSelectionEditor(id, formMeta, editMode, record);
    }
}
