// Stand-in for the gateway host (com.garvozo.ignition): the table of alarm notification profiles kept as records.
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileType;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;

import simpleorm.dataset.SRecordInstance;

/** Name, type and status of each profile record; edit opens the profile record with its type's settings record. */
public class NotificationProfilesPanel extends RecordActionTable<AlarmNotificationProfileRecord> {
    public NotificationProfilesPanel(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected RecordMeta getRecordMeta() {
        return AlarmNotificationProfileRecord.META;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of("Alarming", "Notification");
    }

    @Override
    protected List<ICalculatedField<AlarmNotificationProfileRecord>> getCalculatedFields() {
        return List.of(
            column("NotificationProfilesPanel.Name", AlarmNotificationProfileRecord::getName),
            column("NotificationProfilesPanel.Type", r -> {
                AlarmNotificationProfileType type = type(r);
                return type == null ? r.getType() : BundleUtil.get().getStringLenient(type.getNameKey());
            }),
            column("NotificationProfilesPanel.Status", r -> {
                AlarmNotificationManager manager = manager();
                AlarmNotificationProfile profile = manager == null ? null : manager.getProfile(r.getName());
                return profile == null ? "Not running" : profile.getStatus();
            }));
    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, AlarmNotificationProfileRecord record) {
        return new EditRecordAction<>(id, configPage, this, record) {
            @Override
            protected ConfigPanel createPanel(AlarmNotificationProfileRecord rec) {
                List<SRecordInstance> records = new ArrayList<>(List.of(rec));
                PersistentRecord settings = settingsRecord(rec);
                if (settings != null) {
                    records.add(settings);
                }
                return new RecordEditForm(getConfigPage(), getParentPanel(),
                    new RecordTypeNameModel(rec.getMeta(), "RecordActionTable.EditRecordAction.PanelTitle"),
                    records.toArray(new SRecordInstance[0]));
            }
        };
    }

    @Override
    protected WebMarkupContainer newRecordAction(String id) {
        return null;
    }

    @Override
    protected WebMarkupContainer newDeleteRecordAction(String id, AlarmNotificationProfileRecord record) {
        return null;
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, AlarmNotificationProfileRecord record) {
        AlarmNotificationProfileType type = type(record);
        if (type != null) {
            type.addRecordInstanceActions(view, configPage, this, record, settingsRecord(record));
        }
    }

    private static ICalculatedField<AlarmNotificationProfileRecord> column(
        String headerKey, java.util.function.Function<AlarmNotificationProfileRecord, Object> value) {
        return new ICalculatedField<>() {
            @Override
            public Object getFieldvalue(AlarmNotificationProfileRecord record) {
                return value.apply(record);
            }

            @Override
            public String getHeaderKey() {
                return headerKey;
            }
        };
    }

    private static AlarmNotificationManager manager() {
        AlarmNotificationContext notification = IgnitionWebApp.get().getContext().getModuleServicesManager()
            .getService(AlarmNotificationContext.class);
        return notification == null ? null : notification.getAlarmNotificationManager();
    }

    private static AlarmNotificationProfileType type(AlarmNotificationProfileRecord record) {
        AlarmNotificationManager manager = manager();
        return manager == null ? null : manager.getProfileTypes().stream()
            .filter(t -> t.getTypeId().equals(record.getType())).findFirst().orElse(null);
    }

    /** The record of the type's settings that references the profile record, null if none. */
    private static PersistentRecord settingsRecord(AlarmNotificationProfileRecord record) {
        AlarmNotificationProfileType type = type(record);
        return type == null ? null : type.findProfileSettingsRecord(IgnitionWebApp.get().getContext(), record);
    }
}
