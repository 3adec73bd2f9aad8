// Stand-in for the gateway host (com.garvozo.ignition): a config page that shows one config panel at a time.
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;

public interface IConfigPage {
    void setConfigPanel(ConfigPanel panel);
}
