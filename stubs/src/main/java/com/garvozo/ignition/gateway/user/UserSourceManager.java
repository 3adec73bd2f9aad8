// Stand-in for the gateway host (com.garvozo.ignition): the users, and the contact types and user properties modules add.
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserSourceManager {
    private final CopyOnWriteArrayList<ContactType> contactTypes = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ConfigurationProperty<?>> userProperties = new CopyOnWriteArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();

    public void registerContactType(ContactType type) {
        contactTypes.addIfAbsent(type);
    }

    public void unregisterContactType(ContactType type) {
        contactTypes.remove(type);
    }

    public List<ContactType> getContactTypes() {
        return List.copyOf(contactTypes);
    }

    public void registerUserProperties(ConfigurationProperty<?>... properties) {
        for (ConfigurationProperty<?> p : properties) {
            userProperties.addIfAbsent(p);
        }
    }

    public void unregisterUserProperties(ConfigurationProperty<?>... properties) {
        userProperties.removeAll(List.of(properties));
    }

    public List<ConfigurationProperty<?>> getUserProperties() {
        return List.copyOf(userProperties);
    }

    public synchronized void addUser(User user) {
        users.put(user.get(User.Username), user);
    }

    /** The user, null if there is none of that name. */
    public synchronized User getUser(String username) {
        return users.get(username);
    }
}
