// Stand-in for the gateway host (com.garvozo.ignition): a user of a user source: properties and contact information.
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class User extends BasicPropertySet {
    public static final Property<String> Username = new BasicProperty<>("username", String.class);
    public static final Property<String> FirstName = new BasicProperty<>("firstname", String.class);
    public static final Property<String> LastName = new BasicProperty<>("lastname", String.class);
    /** The user's language, a locale code like "en" or "en_GB". */
    public static final Property<String> Language = new BasicProperty<>("language", String.class);

    private final String userSource;
    private final List<ContactInfo> contactInfo = new CopyOnWriteArrayList<>();

    public User(String userSource, String username) {
        this.userSource = userSource;
        set(Username, username);
    }

    /** E.g. {@code usr-prov:default:/usr:alice}. */
    public QualifiedPath getPath() {
        return QualifiedPath.of("usr-prov", userSource, "usr", get(Username));
    }

    public List<ContactInfo> getContactInfo() {
        return contactInfo;
    }
}
