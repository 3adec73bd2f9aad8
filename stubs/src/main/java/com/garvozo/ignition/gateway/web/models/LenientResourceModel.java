// Stand-in for the gateway host (com.garvozo.ignition): a text model over a bundle key, the key itself when missing.
package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.model.ResourceModel;

public class LenientResourceModel extends ResourceModel {
    public LenientResourceModel(String key) {
        super(key, key);
    }
}
