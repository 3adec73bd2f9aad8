/*
 * Registers the phone-call notification profile type with its settings record type and builds a
 * SipNotificationProfile from each stored profile record through the settings-record constructor.
 * It also puts a manage-scripts action on each profile's config row, which opens the script
 * management page at the parent panel's menu location.
 */
package com.garvozo.alarming.notification.sip.profile;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.alarming.notification.sip.profile.web.ScriptManagementPage;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

public class SipNotificationProfileType extends AlarmNotificationProfileType {
    public static final String TYPE_ID = "SipNotification";
    /**
     * Null when the no-argument constructor is used; it is handed to every profile this type
     * creates.
     */
    transient SipModuleHook moduleHook;

    public SipNotificationProfileType() {
        this(null);
    }

    public SipNotificationProfileType(SipModuleHook moduleHook) {
        super(TYPE_ID, "sip.ProfileType.Name", "sip.ProfileType.Desc");
        this.moduleHook = moduleHook;
    }

    @SuppressWarnings("unchecked")
    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return SipNotificationSettingsRecord.META;
    }

    @Override
    public AlarmNotificationProfile createNewProfile(GatewayContext context, AlarmNotificationProfileRecord profileRecord) throws Exception {
        // The cast relies on the settings record being of the type that getSettingsRecordType
        // reports.
        SipNotificationSettingsRecord r = (SipNotificationSettingsRecord) findProfileSettingsRecord(context, profileRecord);
        return new SipNotificationProfile(moduleHook, context, profileRecord.getName(), r);
    }

    @Override
    public void addRecordInstanceActions(RepeatingView view, IConfigPage configPage, ConfigPanel parentPanel, PersistentRecord mainRecord, PersistentRecord subRecord) {
        // The sub-record is cast to the SIP settings record, as for profile creation.
        ManageScriptsAction action = new ManageScriptsAction(view.newChildId(), configPage, parentPanel, (SipNotificationSettingsRecord) subRecord);

        view.add(action);
    }

    protected class ManageScriptsAction extends AbstractRecordInstanceAction<SipNotificationSettingsRecord> {
        public ManageScriptsAction(String id, IConfigPage configPage, ConfigPanel parentPanel, SipNotificationSettingsRecord record) {
            super(id, configPage, parentPanel, record);
        }

        @Override
        protected ConfigPanel createPanel(SipNotificationSettingsRecord record) {
            // The record is not used; the same script management page opens whichever profile row
            // is chosen.
            return new ScriptManagementPage(getConfigPage(), parentPanel.getMenuLocation());
        }

        @Override
        public IModel getLabel() {
            return new LenientResourceModel("sip.Config.ManageScripts");
        }

        @Override
        protected String getCssClass() {
            return "manage-script";
        }
    }
}
