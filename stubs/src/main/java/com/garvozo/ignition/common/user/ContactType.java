// Stand-in for the gateway host (com.garvozo.ignition): a kind of contact information, e.g. "phone".
package com.garvozo.ignition.common.user;

import java.io.Serializable;

public final class ContactType implements Serializable {
    public static final ContactType PHONE = new ContactType("phone");

    private final String contactType;

    public ContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getContactType() {
        return contactType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactType c && c.contactType.equals(contactType);
    }

    @Override
    public int hashCode() {
        return contactType.hashCode();
    }

    @Override
    public String toString() {
        return contactType;
    }
}
