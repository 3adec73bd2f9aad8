// Stand-in for the gateway host (com.garvozo.ignition): how the gateway is licensed; the stand-in only knows the trial.
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Trial
}
