// Stand-in for the gateway host (com.garvozo.ignition): a message context whose values are formatted for a given locale.
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.util.Locale;

public class LocaleAwareMessageParseContext implements ExpressionParseContext {
    private final ExpressionParseContext delegate;
    private final Locale locale;

    public LocaleAwareMessageParseContext(ExpressionParseContext delegate, Locale locale) {
        this.delegate = delegate;
        this.locale = locale;
    }

    @Override
    public Object getValue(String reference) {
        return delegate.getValue(reference);
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String format(Object value, Locale locale) {
        return delegate.format(value, locale);
    }
}
