// Stand-in for the gateway host (com.garvozo.ignition): actions that change config resources of a type.
package com.garvozo.ignition.gateway.config.actions;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.gateway.config.ConfigurationManager;

import java.util.List;

public interface ResourceAction {
    /** Creates resources. */
    interface Create {
        StatefulModificationResponse create(ConfigurationManager configManager, List<CreateRequest> changes,
                                            ContextObject context);
    }

    /** Renames a resource (the stand-in renames none, see {@code ResourceTypeMeta}). */
    interface Rename {
    }

    /** A resource to create at the path, with the config. */
    record CreateRequest(ResourcePath path, Object config) {
    }

    /** Who asks for the change. */
    record ContextObject(String actor) {
    }
}
