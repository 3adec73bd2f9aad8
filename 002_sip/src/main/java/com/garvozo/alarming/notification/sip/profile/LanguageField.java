package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.sql.ResultSet;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SFieldString;
import simpleorm.dataset.SRecordMeta;

/**
 * @deprecated
 * Converts stored language strings to Locale.
 */
@Deprecated(since = "8.3.0")
public class LanguageField extends SFieldString {

    public LanguageField(SRecordMeta meta, String fieldName, SFieldFlags... pvals) {
        super(meta, fieldName, 1024, pvals);
        setDefault(Locale.ENGLISH);
    }

    public LanguageField setDefault(Locale value) {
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

    @Override
    public String defaultSqlDataType() {
        return "VARCHAR(1024)";
    }

    @Override
    public int javaSqlType() {
        return java.sql.Types.VARCHAR;
    }

    @Override
    public boolean isFKeyCompatible(SFieldScalar field) {
        return (field instanceof LanguageField);
    }

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        return LocaleUtils.toLocale(rs.getString(sqlIndex));
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        return LocaleUtils.toLocale(raw.toString());
    }

    @Override
    public Object writeFieldValue(Object value) {
        if (value == null)
            return null;

        return value.toString();
    }
}
