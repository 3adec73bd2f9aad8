/*
 * Stores a Locale column as VARCHAR text and turns it back into a Locale on every read. Writes use
 * the Locale's toString form, and reads parse it with LocaleUtils.toLocale. The constructor
 * registers a form editor for choosing a language and sets English as the default. The setters
 * return this field so they can be chained, as ScriptSettingsRecord does with setUnique.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.profile.web.LanguageEditor;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SFieldString;
import simpleorm.dataset.SRecordMeta;

/**
 * A record field that extends {@link simpleorm.dataset.SFieldString} and stores a {@link Locale} in its
 * string form, e.g. en_US.
 */
@Deprecated(since = "8.3.0")
public class LanguageField extends SFieldString {
    public LanguageField(SRecordMeta meta, String fieldName, SFieldFlags... pvals) {
        super(meta, fieldName, 1024, pvals);
        // getFormMeta and addValidator read this entry back, so it must be stored before either is
        // called.
        putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, LanguageEditor.LanguageEditorSource.INSTANCE));
        setDefault(Locale.ENGLISH);
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public LanguageField setDefault(Locale value) {
        // The cast requires putUserProperty to return this field; the chained setters below rely
        // on the same cast.
        return (LanguageField) putUserProperty(PersistentRecord.DEFAULT_VALUE, value);
    }

    public Locale getDefault() {
        return (Locale) getUserProperty(PersistentRecord.DEFAULT_VALUE);
    }

    public LanguageField setIndexed(boolean value) {
        return (LanguageField) putUserProperty(PersistentRecord.INDEXED, value);
    }

    public LanguageField setUnique(boolean value) {
        return (LanguageField) putUserProperty(PersistentRecord.UNIQUE, value);
    }

    public LanguageField addValidator(IValidator wicketValidator) {
        getFormMeta().addValidator(wicketValidator);
        return this;
    }

    @Override
    public String defaultSqlDataType() {
        return "VARCHAR(1024)";
    }

    @Override
    public int javaSqlType() {
        return Types.VARCHAR;
    }

    @Override
    public boolean isFKeyCompatible(SFieldScalar field) {
        // Only another LanguageField can pair with this one in a foreign key, because both sides
        // hold the same locale text.
        return (field instanceof LanguageField);
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception{
        // A stored "en_US" becomes new Locale("en", "US"); a NULL column gives null, and text that
        // is not in locale form makes LocaleUtils throw IllegalArgumentException.
        return LocaleUtils.toLocale(rs.getString(sqlIndex));
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        // Raw values pass through toString first, so a Locale or a String such as "fr_CA" both end
        // up as a Locale.
        return LocaleUtils.toLocale(raw.toString());
    }

    @Override
    public Object writeFieldValue(Object value) {
        // A null stays null and is not written as the text "null".
        if (value == null) return null;
        return value.toString();
    }
}
