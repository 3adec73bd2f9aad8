// Stand-in for the gateway host (com.garvozo.ignition): the state an alarm event last went into.
package com.garvozo.ignition.common.alarming;

public enum AlarmStateTransition {
    Active,
    Clear
}
