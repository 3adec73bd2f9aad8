// Stand-in for the gateway host (com.garvozo.ignition): one notification of a user about alarm events, built by the pipeline.
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.User;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Holds the property values the pipeline set (profile properties, block properties); reports the outcome once. */
public class NotificationContext extends BasicPropertySet {
    /** Told how the notification ended. */
    public interface Outcome {
        void done();

        void failed(LocalizedString message);
    }

    private final List<AlarmEvent> alarmEvents;
    private final User user;
    private final Set<DropoutCondition> dropoutConditions;
    private final Outcome outcome;
    private final AtomicBoolean ended = new AtomicBoolean();

    public NotificationContext(List<AlarmEvent> alarmEvents, User user, Set<DropoutCondition> dropoutConditions,
                               Outcome outcome) {
        this.alarmEvents = List.copyOf(alarmEvents);
        this.user = user;
        this.dropoutConditions = Set.copyOf(dropoutConditions);
        this.outcome = outcome;
    }

    public List<AlarmEvent> getAlarmEvents() {
        return alarmEvents;
    }

    public User getUser() {
        return user;
    }

    public Set<DropoutCondition> getDropoutConditions() {
        return dropoutConditions;
    }

    /** The value the pipeline set, else the property's default, else {@code otherwise}. */
    public <T> T getNonNull(Property<T> property, T otherwise) {
        T value = getOrDefault(property);
        return value == null ? otherwise : value;
    }

    public void notificationDone() {
        if (ended.compareAndSet(false, true)) {
            outcome.done();
        }
    }

    public void notificationFailed(LocalizedString message) {
        if (ended.compareAndSet(false, true)) {
            outcome.failed(message);
        }
    }
}
