// Stand-in for the gateway host (com.garvozo.ignition): what the {references} of a message expression stand for.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.Locale;

public interface ExpressionParseContext {
    /** The value of the reference, null if it is unknown or has none. */
    Object getValue(String reference);

    /** The locale values are formatted for. */
    default Locale getLocale() {
        return Locale.getDefault();
    }

    /** The value as text in the message. */
    default String format(Object value, Locale locale) {
        return TypeUtilities.toString(value);
    }
}
