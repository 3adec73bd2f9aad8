// Stand-in for the gateway host (com.garvozo.ignition): formats the values of {references} for the locale: dates, numbers.
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class FormattedExpressionParseContext implements ExpressionParseContext {
    private final ExpressionParseContext delegate;

    public FormattedExpressionParseContext(ExpressionParseContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object getValue(String reference) {
        return delegate.getValue(reference);
    }

    @Override
    public Locale getLocale() {
        return delegate.getLocale();
    }

    @Override
    public String format(Object value, Locale locale) {
        if (value instanceof Date d) {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(d);
        }
        if (value instanceof Number n) {
            return NumberFormat.getInstance(locale).format(n);
        }
        return delegate.format(value, locale);
    }
}
