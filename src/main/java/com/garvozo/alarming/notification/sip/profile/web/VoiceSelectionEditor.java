/*
 * Supplies a form editor that lets a record field pick a text-to-speech voice from a dropdown. The
 * constructor builds the inner dropdown, attaches the form's validators and field label, and adds
 * it under the "editor" id. The dropdown fetches the voice list from the gateway's TTS service
 * once, when it is constructed. Its choices are the descriptor strings that get saved to the
 * field, and a renderer turns each one back into a readable label.
 */
package com.garvozo.alarming.notification.sip.profile.web;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.AbstractEditor;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public class VoiceSelectionEditor extends AbstractEditor
{
    public VoiceSelectionEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record)
    {
        super(id, formMeta, editMode, record);

        VoiceDropdownChoice dropdown = new VoiceDropdownChoice("editor", record);
        formMeta.installValidators(dropdown);
        dropdown.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
        add(dropdown);
    }

    /**
     * Dropdown whose model value is a voice descriptor string; implementing IRecordFieldComponent
     * lets it report the field it edits through getFieldMeta.
     */
    private class VoiceDropdownChoice extends DropDownChoice<String> implements IRecordFieldComponent
    {
        public VoiceDropdownChoice(String id, SRecordInstance record)
        {
            super(id);

            List<TTSVoiceDescriptor> voices = null;
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
            TTSEngineManager mgr = context.getModuleServicesManager().getService(TTSEngineManager.class);
            // With no TTS service registered, or a null list from it, the dropdown ends up with no
            // choices rather than failing.
            voices = mgr == null ? null : mgr.getVoices();
            if (voices == null) {
                voices = Collections.emptyList();
            }

            // note that we serialize as strings, but display as friendly names in the model
            List<String> choices = new ArrayList<>();
            for (TTSVoiceDescriptor vd : voices) {
                choices.add(vd.toString());
            }
            setChoices(choices);

            setChoiceRenderer(new ChoiceRenderer<String>() {
                @Override
                public Object getDisplayValue(String object) {
                    // A null value, such as an unset field, gets no label.
                    if (object == null) {
                        return null;
                    }

                    // Relies on parse reading back a string made by toString in the loop above;
                    // for example, a voice named "amy" with an English locale shows as "Amy -
                    // English", and one with no locale shows as just "Amy".
                    TTSVoiceDescriptor v = TTSVoiceDescriptor.parse(object);

                    Locale l = v.getLocale();
                    return String.format("%s%s"
                            ,StringUtils.capitalize(v.getName())
                            ,l == null ? "" : " - " + l.getDisplayLanguage());
                }
            });
        }

        @Override
        public SFieldMeta getFieldMeta()
        {
            // Uses the enclosing editor's form metadata, so the reported field is the one this
            // editor was created for.
            return VoiceSelectionEditor.this.getFormMeta().getField();
        }
    }
}
