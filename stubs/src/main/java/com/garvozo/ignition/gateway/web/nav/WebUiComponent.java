// Stand-in for the gateway host (com.garvozo.ignition): a web UI piece an extension point describes.
package com.garvozo.ignition.gateway.web.nav;

import com.google.gson.JsonObject;

public interface WebUiComponent {
    /** The description the web front end reads. */
    JsonObject toJson();
}
