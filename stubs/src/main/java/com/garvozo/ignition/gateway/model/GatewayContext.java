// Stand-in for the gateway host (com.garvozo.ignition): the gateway's managers, as modules reach them.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.localdb.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;

import java.io.File;

public class GatewayContext {
    private final PersistenceInterface persistence = new PersistenceInterface();
    private final SchemaUpdater schemaUpdater = new SchemaUpdater(persistence);
    private final ConfigurationManager configurationManager = new ConfigurationManager();
    private final ModuleServicesManager moduleServicesManager = new ModuleServicesManager();
    private final AlarmManager alarmManager = new AlarmManager();
    private final AuditManager auditManager = new AuditManager(persistence);
    private final UserSourceManager userSourceManager = new UserSourceManager();
    private final RedundancyManager redundancyManager;
    private final SystemManager systemManager;

    /**
     * A gateway with an empty internal database and no config resources, holding the host's own record tables and
     * resource types.
     *
     * @param tempDir       the gateway's folder for temporary files
     * @param activityLevel Active, or Cold / Warm for a backup gateway
     */
    public GatewayContext(File tempDir, ActivityLevel activityLevel) {
        systemManager = new SystemManager(tempDir);
        redundancyManager = new RedundancyManager(activityLevel);
        schemaUpdater.updatePersistentRecords(AlarmNotificationProfileRecord.META, AuditProfileRecord.META);
        configurationManager.registerResourceType(AlarmNotificationProfileConfig.META);
    }

    public PersistenceInterface getPersistenceInterface() {
        return persistence;
    }

    /** The internal database (the same as {@link #getPersistenceInterface()}). */
    public PersistenceInterface getLocalPersistenceInterface() {
        return persistence;
    }

    public SchemaUpdater getSchemaUpdater() {
        return schemaUpdater;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public ModuleServicesManager getModuleServicesManager() {
        return moduleServicesManager;
    }

    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    public AuditManager getAuditManager() {
        return auditManager;
    }

    public UserSourceManager getUserSourceManager() {
        return userSourceManager;
    }

    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
