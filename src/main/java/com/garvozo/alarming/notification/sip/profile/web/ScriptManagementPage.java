/*
 * A config page table that lists script settings records, one per locale, with language and
 * country columns computed from each record's locale. The edit and new actions open the nested
 * ScriptEditForm. On submit, that form rejects a locale already held by another record before
 * passing on to the normal save. The record whose locale is exactly plain English gets no delete
 * action.
 */
package com.garvozo.alarming.notification.sip.profile.web;

import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.components.actions.NewRecordAction;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class ScriptManagementPage extends RecordActionTable<ScriptSettingsRecord> {
    /**
     * Menu position supplied by the caller and returned unchanged by getMenuLocation.
     */
    private final Pair<String, String> menuLocation;

    public ScriptManagementPage(IConfigPage configPage, Pair<String, String> menuLocation) {
        super(configPage);

        this.menuLocation = menuLocation;
    }

    protected RecordMeta getRecordMeta() {
        return ScriptSettingsRecord.META;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return menuLocation;
    }

    protected List<ICalculatedField<ScriptSettingsRecord>> getCalculatedFields() {
        // Two extra columns, in this order: language, then country.
        return Arrays.<ICalculatedField<ScriptSettingsRecord>>asList(new LanguageDisplayField(),
                new CountryDisplayField());
    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, final ScriptSettingsRecord record) {
        return new EditRecordAction<ScriptSettingsRecord>(id, configPage, getActionParentPanel(), record) {
            @Override
            protected ConfigPanel createPanel(ScriptSettingsRecord rec) {
                // Inside this class ScriptEditForm resolves to the nested form below, not the
                // package-level one, so edits go through the duplicate-locale check.
                return new ScriptEditForm(getConfigPage(), getParentPanel(),
                        new RecordTypeNameModel(rec.getMeta(), "RecordActionTable.EditRecordAction.PanelTitle"), rec);
            }
        };
    }

    protected WebMarkupContainer newRecordAction(String id) {
        return new NewRecordAction<ScriptSettingsRecord>(id, configPage, getActionParentPanel(),
                ScriptSettingsRecord.META) {
            @Override
            protected ConfigPanel newRecordEditPanel(ScriptSettingsRecord newRecord) {
                // New records use the same nested form, with a title taken from the new-record
                // resource key.
                return new ScriptEditForm(getConfigPage(), getParentPanel(),
                        new RecordTypeNameModel(getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"), newRecord);
            }
        };
    }

    @Override
    protected WebMarkupContainer newDeleteRecordAction(String id, ScriptSettingsRecord record) {
        // Only a record equal to Locale.ENGLISH (language "en" with no country) loses its delete
        // action; an en_US record, for example, can still be deleted.
        if (record.getLocale().equals(Locale.ENGLISH)) {
            return null;
        }

        return super.newDeleteRecordAction(id, record);
    }

    protected boolean alreadyDefined(Locale l, Long recId) {
        // The gateway context is taken from the running web application because this helper has no
        // other access to persistence.
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

        // Matches records whose Locale column equals l.toString(), for example "fr_CA".
        List<ScriptSettingsRecord> res = context.getPersistenceInterface().query(new SQuery<ScriptSettingsRecord>
                (ScriptSettingsRecord.META).eq(ScriptSettingsRecord.Locale, l.toString()));

        if ((res != null) && (res.size() > 0)) {
            // Only the first match is checked. The result is true when that match's id differs
            // from recId. For example, record 7 set to French while record 5 already holds French
            // yields true, while resubmitting record 5 itself yields false.
            return !TypeUtilities.equals(recId, res.get(0).getId());
        }

        // No record holds this locale yet, so it is free to use.
        return false;
    }

    protected static class LanguageDisplayField implements ICalculatedField<ScriptSettingsRecord> {
        @Override
        public Object getFieldvalue(ScriptSettingsRecord record) {
            Locale l = record.getLocale();

            // A record without a locale shows the localized "unknown" word in place of a language.
            return l == null ? BundleUtil.i18n("words.unknown") : l.getDisplayLanguage();
        }

        public String getHeaderKey() {
            return "ScriptSettingsRecord.LanguageDisplayHeader";
        }
    }

    protected static class CountryDisplayField implements ICalculatedField<ScriptSettingsRecord> {
        @Override
        public Object getFieldvalue(ScriptSettingsRecord record) {
            Locale l = record.getLocale();

            // A missing locale, or one with a blank country, shows the localized "general" word;
            // for example, plain French shows "general".
            return ((l == null) || (StringUtils.isBlank(l.getDisplayCountry()))) ? BundleUtil.i18n("words.general") :
                   l.getDisplayCountry();
        }

        public String getHeaderKey() {
            return "ScriptSettingsRecord.CountryDisplayHeader";
        }
    }

    protected class ScriptEditForm extends RecordEditForm {
        public ScriptEditForm(IConfigPage configPage,
                              ConfigPanel destinationPanel,
                              IModel<String> titleModel,
                              SRecordInstance... records) {
            super(configPage, destinationPanel, titleModel, records);
        }

        @Override
        protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
            // Only the first record is checked, since this form edits a single script record.
            ScriptSettingsRecord inst = (ScriptSettingsRecord) records.get(0);

            // On a duplicate, an error is put on the session and the method returns before
            // super.onSubmit, so this submit goes no further.
            if (alreadyDefined(inst.getLocale(), inst.getId())) {
                IgnitionSession.get().error(BundleUtil.get().getStringLenient("ScriptSettingsRecord.Errors" +
                        ".LanguageAlreadyDefined"));

                return;
            }

            super.onSubmit(mode, records);
        }
    }
}
