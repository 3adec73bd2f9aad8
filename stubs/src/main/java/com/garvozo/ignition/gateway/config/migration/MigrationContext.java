// Stand-in for the gateway host (com.garvozo.ignition): what a migration strategy works with: a DB session and a log.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MigrationContext {
    private final PersistenceSession persistenceSession;
    private final Log log;

    public MigrationContext(String strategyName, PersistenceSession persistenceSession) {
        this.persistenceSession = persistenceSession;
        this.log = new Log(strategyName);
    }

    public PersistenceSession getPersistenceSession() {
        return persistenceSession;
    }

    public Log getLog() {
        return log;
    }

    /** Messages of the strategy, logged and kept. */
    public static final class Log {
        private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.Config.Migration");
        private final String strategyName;
        private final List<String> messages = new CopyOnWriteArrayList<>();

        Log(String strategyName) {
            this.strategyName = strategyName;
        }

        public void strategyMessage(String message) {
            messages.add(message);
            LOG.infof("[%s] %s", strategyName, message);
        }

        public List<String> getMessages() {
            return messages;
        }
    }
}
