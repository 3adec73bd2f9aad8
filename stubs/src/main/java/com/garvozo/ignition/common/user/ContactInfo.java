// Stand-in for the gateway host (com.garvozo.ignition): one contact of a user, e.g. a phone number.
package com.garvozo.ignition.common.user;

import java.io.Serializable;

public final class ContactInfo implements Serializable {
    private final String contactType;
    private final String value;

    public ContactInfo(String contactType, String value) {
        this.contactType = contactType;
        this.value = value;
    }

    public String getContactType() {
        return contactType;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return contactType + ":" + value;
    }
}
