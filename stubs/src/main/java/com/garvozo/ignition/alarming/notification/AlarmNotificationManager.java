// Stand-in for the gateway host (com.garvozo.ignition): holds the profile types and the running alarm notification profiles.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import simpleorm.dataset.SQuery;

public class AlarmNotificationManager {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("alarm.Notification.Manager");

    private final GatewayContext context;
    private final Map<String, AlarmNotificationProfileType> types = new ConcurrentHashMap<>();
    private final Map<String, AlarmNotificationProfile> profiles = new LinkedHashMap<>();

    public AlarmNotificationManager(GatewayContext context) {
        this.context = context;
    }

    /** Adds the type; its settings records get their table, and an update of one restarts its running profile. */
    public void addAlarmNotificationProfileType(AlarmNotificationProfileType type) {
        context.getSchemaUpdater().updatePersistentRecords(type.getSettingsRecordType());
        restartOnSettingsUpdate(type, type.getSettingsRecordType());
        types.put(type.getTypeId(), type);
        LOG.infof("Alarm notification profile type '%s' added.", type.getTypeId());
    }

    /** When a running profile's settings record is saved, shuts the profile down and creates it again through its type. */
    private <R extends PersistentRecord> void restartOnSettingsUpdate(AlarmNotificationProfileType type, RecordMeta<R> meta) {
        meta.addRecordListener(new IRecordListener<>() {
            @Override
            public void recordAdded(R record) {
            }

            @Override
            public void recordUpdated(R record) {
                if (types.get(type.getTypeId()) != type
                    || record.getDataSet() != context.getPersistenceInterface().getDataSet()) {
                    return; // a type since removed, or another gateway's record
                }
                for (AlarmNotificationProfileRecord profileRecord : context.getPersistenceInterface().query(
                    new SQuery<>(AlarmNotificationProfileRecord.META).eq(AlarmNotificationProfileRecord.Type, type.getTypeId()))) {
                    PersistentRecord settings = type.findProfileSettingsRecord(context, profileRecord);
                    AlarmNotificationProfile running = getProfile(profileRecord.getName());
                    if (running != null && settings != null
                        && Objects.equals(settings.getObject(meta.getPrimaryKey()), record.getObject(meta.getPrimaryKey()))) {
                        running.onShutdown();
                        try {
                            AlarmNotificationProfile profile = type.createNewProfile(context, profileRecord);
                            synchronized (AlarmNotificationManager.this) {
                                profiles.put(profile.getName(), profile); // in the place of the one it replaces
                            }
                            profile.onStartup();
                        } catch (Exception e) {
                            removeProfile(profileRecord.getName());
                            LOG.error("Profile '" + profileRecord.getName() + "' could not be started again.", e);
                        }
                    }
                }
            }

            @Override
            public void recordDeleted(KeyValue key) {
            }
        });
    }

    /** Removes the type; its running profiles are shut down. */
    public void removeAlarmNotificationProfileType(AlarmNotificationProfileType type) {
        if (types.remove(type.getTypeId(), type)) {
            for (String name : getProfileNames()) {
                AlarmNotificationProfile p = getProfile(name);
                if (p != null && type.getTypeId().equals(p.getProfileType())) {
                    removeProfile(name);
                }
            }
            LOG.infof("Alarm notification profile type '%s' removed.", type.getTypeId());
        }
    }

    public List<AlarmNotificationProfileType> getProfileTypes() {
        return new ArrayList<>(types.values());
    }

    public synchronized List<String> getProfileNames() {
        return new ArrayList<>(profiles.keySet());
    }

    public synchronized AlarmNotificationProfile getProfile(String name) {
        return profiles.get(name);
    }

    /** Creates the profile of a profile record through its type and starts it. */
    public AlarmNotificationProfile createProfile(AlarmNotificationProfileRecord record) throws Exception {
        AlarmNotificationProfileType type = types.get(record.getType());
        if (type == null) {
            throw new IllegalStateException("No alarm notification profile type '" + record.getType() + "'");
        }
        return start(type.createNewProfile(context, record));
    }

    /**
     * Creates the profile of a config resource through the extension point its type id names and starts it; refused
     * when the settings do not validate (the exception's message lists the errors). A disabled profile is not created.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AlarmNotificationProfile createProfile(
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource) throws Exception {
        ExtensionPointConfig<AlarmNotificationProfileConfig, ?> config = resource.config();
        ExtensionPoint<?> ep = context.getConfigurationManager().getExtensionPoint(config.type());
        if (!(ep instanceof AlarmNotificationProfileExtensionPoint notificationEp)) {
            throw new IllegalStateException("No alarm notification profile extension point '" + config.type() + "'");
        }
        if (config.profile() != null && !config.profile().enabled()) {
            LOG.infof("Profile '%s' is disabled.", resource.name());
            return null;
        }
        ValidationErrors errors = notificationEp.validateSettings(config.settings());
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid settings for profile '" + resource.name() + "':\n" + errors);
        }
        return start(notificationEp.createNewProfile(context, resource, config.settings()));
    }

    private AlarmNotificationProfile start(AlarmNotificationProfile profile) {
        synchronized (this) {
            if (profiles.containsKey(profile.getName())) {
                throw new IllegalStateException("A profile named '" + profile.getName() + "' exists");
            }
            profiles.put(profile.getName(), profile);
        }
        profile.onStartup();
        return profile;
    }

    /** Shuts the profile down and removes it. */
    public void removeProfile(String name) {
        AlarmNotificationProfile p;
        synchronized (this) {
            p = profiles.remove(name);
        }
        if (p != null) {
            p.onShutdown();
        }
    }
}
