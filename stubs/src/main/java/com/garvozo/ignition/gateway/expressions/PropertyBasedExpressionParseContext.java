// Stand-in for the gateway host (com.garvozo.ignition): {references} in a message stand for the properties of a property set.
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.util.Locale;

public class PropertyBasedExpressionParseContext implements ExpressionParseContext {
    private final ExpressionParseContext parent;
    private final PropertyResolver resolver;
    private final PropertySet properties;
    private final boolean useDefaultValues;

    /**
     * @param parent           asked for references the set has no value for; may be null
     * @param useDefaultValues a property the set holds no value for stands for its default value
     */
    public PropertyBasedExpressionParseContext(ExpressionParseContext parent, PropertyResolver resolver,
                                               PropertySet properties, boolean useDefaultValues) {
        this.parent = parent;
        this.resolver = resolver;
        this.properties = properties;
        this.useDefaultValues = useDefaultValues;
    }

    @Override
    public Object getValue(String reference) {
        Property<?> p = resolver.resolve(reference);
        Object v = p == null ? null : useDefaultValues ? properties.getOrDefault(p) : properties.get(p);
        return v == null && parent != null ? parent.getValue(reference) : v;
    }

    @Override
    public Locale getLocale() {
        return parent == null ? ExpressionParseContext.super.getLocale() : parent.getLocale();
    }
}
