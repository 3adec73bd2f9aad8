// Stand-in for the gateway host (com.garvozo.ignition): whether a record form adds a new record or edits one.
package com.garvozo.ignition.gateway.web.components;

public enum RecordEditMode {
    ADD, EDIT
}
