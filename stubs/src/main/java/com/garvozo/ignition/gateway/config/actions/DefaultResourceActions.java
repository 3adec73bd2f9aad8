// Stand-in for the gateway host (com.garvozo.ignition): the actions that really store config resources.
package com.garvozo.ignition.gateway.config.actions;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.gateway.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

public final class DefaultResourceActions {
    private DefaultResourceActions() {
    }

    /** Stores each config as the JSON data "config.json" of a new resource; all or none. */
    public static class Create implements ResourceAction.Create {
        @Override
        public StatefulModificationResponse create(ConfigurationManager configManager,
                                                   List<ResourceAction.CreateRequest> changes,
                                                   ResourceAction.ContextObject context) {
            List<ChangeOperation> ops = new ArrayList<>();
            for (ResourceAction.CreateRequest r : changes) {
                Resource resource = Resource.newBuilder()
                    .setResourcePath(r.path())
                    .putData("config.json", configManager.encode(r.config()))
                    .build();
                ops.add(ChangeOperation.newCreateOp(LastModification.update(resource, context.actor())));
            }
            try {
                configManager.applyChanges(ops);
            } catch (RuntimeException e) {
                return new StatefulModificationResponse.Failure(e);
            }
            return new StatefulModificationResponse.Success();
        }
    }
}
