// Stand-in for the gateway host (com.garvozo.ignition): the internal-DB record of an alarm notification profile (name and type).
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class AlarmNotificationProfileRecord extends PersistentRecord {
    public static final RecordMeta<AlarmNotificationProfileRecord> META =
        new RecordMeta<>(AlarmNotificationProfileRecord.class, "AlarmNotificationProfiles");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name");
    /** The id of the profile type. */
    public static final StringField Type = new StringField(META, "Type");

    static {
        Name.putUserProperty(UNIQUE, true);
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getType() {
        return getString(Type);
    }
}
