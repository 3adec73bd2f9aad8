/*
 * Persists one voice script per language: a unique locale, an optional serialized voice choice,
 * and thirteen message texts of width 75. Setting the locale also overwrites all thirteen messages
 * with that language's defaults from the resource bundle. The two categories group fields for the
 * settings form. Id and Voice belong to neither category, and the static block hides Voice from
 * the form and gives it a voice selection editor.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.profile.web.VoiceSelectionEditorSource;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

import simpleorm.dataset.SFieldFlags;

@Deprecated(since = "8.3.0")
public class ScriptSettingsRecord extends PersistentRecord {
	public static final RecordMeta<ScriptSettingsRecord> META = new RecordMeta<ScriptSettingsRecord>(ScriptSettingsRecord.class, "ScriptSettingsRecord");
	public static final IdentityField Id = new IdentityField(META);
	/**
	 * Unique, so each locale string can have at most one record.
	 */
	public static final LanguageField Locale = new LanguageField(META, "Locale").setUnique(true);
	/**
	 * Holds a voice descriptor in text form, which getPreferredVoice parses; blank means no
	 * preference.
	 */
	public static final StringField Voice = new StringField(META, "Voice");
	
	public static final StringField Greeting = new StringField(META, "Greeting").setWidth(75);

    public static final StringField Challenge = new StringField(META, "Challenge").setWidth(75);
    
    public static final StringField NonChallenge = new StringField(META, "NonChallenge").setWidth(75);
    
    public static final StringField InvalidPin = new StringField(META, "InvalidPin").setWidth(75);
    
    public static final StringField Summary = new StringField(META, "Summary").setWidth(75);
    
    public static final StringField ActiveMessage = new StringField(META, "ActiveMessage").setWidth(75);
    
    public static final StringField ClearMessage = new StringField(META, "ClearMessage").setWidth(75);
    
    public static final StringField Option1 = new StringField(META, "Option1").setWidth(75);
    
    public static final StringField AckConf = new StringField(META, "AckConf").setWidth(75);

    public static final StringField Option2 = new StringField(META, "Option2").setWidth(75);
    
    public static final StringField IgnoreConf = new StringField(META, "IgnoreConf").setWidth(75);

    public static final StringField Option3 = new StringField(META, "Option3").setWidth(75);

    public static final StringField Closing = new StringField(META, "Closing").setWidth(75);
    
    /**
     * Main holds only Locale; the thirteen message fields are grouped under Script.
     */
    static final Category Main = new Category("ScriptSettingsRecord.Category.Main", 1)
        .include(Locale);

    /**
     * All thirteen message fields are listed here, in an order that differs from their declaration
     * order.
     */
    static final Category Script = new Category("ScriptSettingsRecord.Category.Script", 50)
        .include(Greeting, Challenge, InvalidPin, NonChallenge, Summary, Option1, AckConf, Option2, IgnoreConf, Option3, Closing, ActiveMessage, ClearMessage);

    static {
    	// Static initializers run in text order, so Voice is already built when this block runs.
    	Voice.getFormMeta().setEditorSource(VoiceSelectionEditorSource.getSharedInstance());
    	Voice.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
    
    /**
     * Overwrites each message field unconditionally, so any text edited earlier is lost; each
     * bundle key is the class name, the field name and ".Default".
     */
    public void initializeDefaultMessages(Locale locale) {
    	setString(Greeting, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Greeting.Default"));
        setString(Challenge, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Challenge.Default"));
        setString(NonChallenge, BundleUtil.get().getString(locale, "ScriptSettingsRecord.NonChallenge.Default"));
        setString(InvalidPin, BundleUtil.get().getString(locale, "ScriptSettingsRecord.InvalidPin.Default"));
        setString(Summary, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Summary.Default"));
        setString(ActiveMessage, BundleUtil.get().getString(locale, "ScriptSettingsRecord.ActiveMessage.Default"));
        setString(ClearMessage, BundleUtil.get().getString(locale, "ScriptSettingsRecord.ClearMessage.Default"));
        setString(Option1, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Option1.Default"));
        setString(AckConf, BundleUtil.get().getString(locale, "ScriptSettingsRecord.AckConf.Default"));
        setString(Option2, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Option2.Default"));
        setString(IgnoreConf, BundleUtil.get().getString(locale, "ScriptSettingsRecord.IgnoreConf.Default"));
        setString(Option3, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Option3.Default"));
        setString(Closing, BundleUtil.get().getString(locale, "ScriptSettingsRecord.Closing.Default"));
    }
    
    public Long getId() { return getLong(Id); }
    
    /**
     * Reassigning the locale on an existing record also resets every message to the new language's
     * defaults.
     */
    public void setLocale(Locale l) { 
    	// Here Locale is the static LanguageField, which hides java.util.Locale in expressions; as
    	// a type name, as for l, it still means java.util.Locale. l must not be null, since
    	// toString is called on it.
    	setString(Locale,l.toString());
    	initializeDefaultMessages(l);
    }
    /**
     * Returns null when the column is null, because LocaleUtils.toLocale(null) returns null.
     */
    public Locale getLocale() { return LocaleUtils.toLocale(getString(Locale)); }
    
    public TTSVoiceDescriptor getPreferredVoice() {
        String voice = getString(Voice);
        // Null, empty and whitespace-only text all count as blank and give null, meaning no
        // preferred voice.
        return StringUtils.isBlank(voice) ? null : TTSVoiceDescriptor.parse(voice);
    }
    
    @Override
    public String toString() {
    	Locale l = getLocale();
    	// The language name is shown in the JVM's default locale, so a record for en_US shows
    	// "English" on an English system.
    	return l == null ? "Unknown" : l.getDisplayLanguage();
    }
}
