// Stand-in for the gateway host (com.garvozo.ignition): {references} in a message stand for properties of alarm events.
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.util.Collection;
import java.util.List;

public class AlarmEventCollectionExpressionParseContext implements ExpressionParseContext {
    private final PropertyResolver resolver;
    private final List<AlarmEvent> events;

    public AlarmEventCollectionExpressionParseContext(PropertyResolver resolver, Collection<AlarmEvent> events) {
        this.resolver = resolver;
        this.events = List.copyOf(events);
    }

    /** The property's value (or default) of the first event that has one. */
    @Override
    public Object getValue(String reference) {
        Property<?> p = resolver.resolve(reference);
        if (p != null) {
            for (AlarmEvent e : events) {
                Object v = e.getOrDefault(p);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
