// Stand-in for the gateway host (com.garvozo.ignition): kinds of fields in a generated settings form.
package com.garvozo.ignition.gateway.web.nav;

public enum FormFieldType {
    TEXT, SECRET, NUMBER, CHECKBOX, SELECT, REFERENCE
}
