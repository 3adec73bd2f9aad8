// Stand-in for the gateway host (com.garvozo.ignition): a type of alarm notification profile kept as internal-DB records.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.repeater.RepeatingView;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;

public abstract class AlarmNotificationProfileType {
    private final String typeId;
    private final String nameKey;

    /** @param descriptionKey bundle key of the type's description (the stand-in shows none) */
    protected AlarmNotificationProfileType(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
        this.nameKey = nameKey;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getNameKey() {
        return nameKey;
    }

    /** The record type that holds a profile's settings; it references the {@link AlarmNotificationProfileRecord}. */
    public abstract RecordMeta<? extends PersistentRecord> getSettingsRecordType();

    public abstract AlarmNotificationProfile createNewProfile(GatewayContext context,
                                                              AlarmNotificationProfileRecord profileRecord)
        throws Exception;

    /** The settings record that references the profile record, null if none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PersistentRecord findProfileSettingsRecord(GatewayContext context,
                                                         AlarmNotificationProfileRecord profileRecord) {
        RecordMeta<? extends PersistentRecord> meta = getSettingsRecordType();
        for (SFieldMeta f : meta.getFieldMetas()) {
            if (f instanceof ReferenceField<?> ref && ref.getReferencedMeta() == AlarmNotificationProfileRecord.META) {
                return (PersistentRecord) context.getPersistenceInterface()
                    .queryOne(new SQuery(meta).eq(ref.getKeyField(), profileRecord.getId()));
            }
        }
        throw new IllegalStateException(meta + " has no reference to " + AlarmNotificationProfileRecord.META);
    }

    /** Actions shown in the row of a profile of this type; none by default. */
    public void addRecordInstanceActions(RepeatingView view, IConfigPage configPage, ConfigPanel parentPanel,
                                         PersistentRecord mainRecord, PersistentRecord subRecord) {
    }
}
