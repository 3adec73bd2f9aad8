// Stand-in for the gateway host (com.garvozo.ignition): a text naming a record type, e.g. "Edit Script".
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.text.MessageFormat;

import org.apache.wicket.Application;
import org.apache.wicket.Localizer;
import org.apache.wicket.model.IModel;

/**
 * The text of {@code key} with {0} replaced by the record type's noun: bundle key "&lt;RecordClass&gt;.Noun", else the
 * class name without "Record", in words ("ScriptSettingsRecord" -> "Script Settings").
 */
public class RecordTypeNameModel implements IModel<String> {
    private final RecordMeta<?> meta;
    private final String key;

    public RecordTypeNameModel(RecordMeta<?> meta, String key) {
        this.meta = meta;
        this.key = key;
    }

    @Override
    public String getObject() {
        Localizer localizer = Application.get().getResourceSettings().getLocalizer();
        String name = meta.getRecordClass().getSimpleName();
        String noun = localizer.getString(name + ".Noun", null,
            name.replaceAll("Record$", "").replaceAll("(?<=[a-z])(?=[A-Z])", " "));
        return MessageFormat.format(localizer.getString(key, null, key), noun);
    }
}
