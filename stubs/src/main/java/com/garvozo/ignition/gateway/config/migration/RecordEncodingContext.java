// Stand-in for the gateway host (com.garvozo.ignition): the record a migration encodes, and the migration it is part of.
package com.garvozo.ignition.gateway.config.migration;

import simpleorm.dataset.SRecordInstance;

public record RecordEncodingContext(MigrationContext migrationContext, SRecordInstance record) {
}
