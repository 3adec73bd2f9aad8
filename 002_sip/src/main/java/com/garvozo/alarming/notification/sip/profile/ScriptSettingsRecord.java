package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

import simpleorm.dataset.SFieldFlags;

/**
 * @deprecated
 * Legacy record holding the voice script messages for one locale.
 */
@Deprecated(since = "8.3.0")
public class ScriptSettingsRecord extends PersistentRecord {
    public static final RecordMeta<ScriptSettingsRecord> META = new RecordMeta<ScriptSettingsRecord>(ScriptSettingsRecord.class, "ScriptSettingsRecord");   //NON-NLS.

    public static final IdentityField Id = new IdentityField(META);

    /** The locale of this collection of strings */
    public static final LanguageField Locale = new LanguageField(META, "Locale").setUnique(true); //NON-NLS.

    /** The voice definition to use */
    public static final StringField Voice = new StringField(META, "Voice", new SFieldFlags[0]);

    /** Message to start the call */
    public static final StringField Greeting = new StringField(META, "Greeting", new SFieldFlags[0]);   //NON-NLS.

    public static final StringField Challenge = new StringField(META, "Challenge", new SFieldFlags[0]); //NON-NLS.

    public static final StringField NonChallenge = new StringField(META, "NonChallenge", new SFieldFlags[0]);    //NON-NLS.

    public static final StringField InvalidPin = new StringField(META, "InvalidPin", new SFieldFlags[0]);   //NON-NLS.

    public static final StringField Summary = new StringField(META, "Summary", new SFieldFlags[0]); //NON-NLS.

    /***********************************************************************************
     * Script: ActiveMessage
     **********************************************************************************/
    public static final StringField ActiveMessage = new StringField(META, "ActiveMessage", new SFieldFlags[0]); //NON-NLS.

    public static final StringField ClearMessage = new StringField(META, "ClearMessage", new SFieldFlags[0]);   //NON-NLS.

    public static final StringField Option1 = new StringField(META, "Option1", new SFieldFlags[0]); //NON-NLS.

    public static final StringField AckConf = new StringField(META, "AckConf", new SFieldFlags[0]); //NON-NLS.

    public static final StringField Option2 = new StringField(META, "Option2", new SFieldFlags[0]); //NON-NLS.

    public static final StringField IgnoreConf = new StringField(META, "IgnoreConf", new SFieldFlags[0]);   //NON-NLS.

    public static final StringField Option3 = new StringField(META, "Option3", new SFieldFlags[0]); //NON-NLS.

    public static final StringField Closing = new StringField(META, "Closing", new SFieldFlags[0]); //NON-NLS.

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public void initializeDefaultMessages(Locale locale) {
        setString(Greeting, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Greeting.Default")); //NON-NLS.
        setString(Challenge, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Challenge.Default"));  //NON-NLS.
        setString(NonChallenge, BundleUtil.get().getString(locale, "ScriptSettingsRecord.NonChallenge.Default"));   //NON-NLS.
        setString(InvalidPin, BundleUtil.get().getString(locale, "ScriptSettingsRecord.InvalidPin.Default"));    //NON-NLS.
        setString(Summary, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Summary.Default"));  //NON-NLS.
        setString(ActiveMessage, BundleUtil.get().getString(locale, "ScriptSettingsRecord.ActiveMessage.Default")); //NON-NLS.
        setString(ClearMessage, BundleUtil.get().getString(locale, "ScriptSettingsRecord.ClearMessage.Default"));    //NON-NLS.
        setString(Option1, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Option1.Default"));  //NON-NLS.
        setString(AckConf, BundleUtil.get().getString(locale, "ScriptSettingsRecord.AckConf.Default"));  //NON-NLS.
        setString(Option2, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Option2.Default"));  //NON-NLS.
        setString(IgnoreConf, BundleUtil.get().getString(locale, "ScriptSettingsRecord.IgnoreConf.Default"));    //NON-NLS.
        setString(Option3, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Option3.Default"));  //NON-NLS.
        setString(Closing, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Closing.Default"));  //NON-NLS.
    }

    public Long getId() {
        return getLong(Id);
    }

    public void setLocale(Locale locale) {
        setString(Locale, locale.toString());
        initializeDefaultMessages(locale);
    }

    public Locale getLocale() {
        return LocaleUtils.toLocale(getString(Locale));
    }

    @Override
    public String toString() {
        Locale locale = getLocale();
        return null == locale ? "Unknown" : locale.getDisplayLanguage();    //NON-NLS.
    }
}
