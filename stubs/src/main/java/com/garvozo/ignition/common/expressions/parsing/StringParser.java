// Stand-in for the gateway host (com.garvozo.ignition): parses message text with {reference}s into an expression.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message text where each {@code {reference}} is replaced by the context's value for it, formatted in the context's
 * locale. An unknown reference stays as it is, and the result then has bad quality.
 */
public class StringParser {
    private static final Pattern REFERENCE = Pattern.compile("\\{([^{}]+)}");

    private StringParser() {
    }

    public static StringParser newStandardParser_Localized() {
        return new StringParser();
    }

    public Expression parse(String text, ExpressionParseContext context) {
        if (text == null) {
            throw new IllegalArgumentException("No expression text");
        }
        return () -> {
            Matcher m = REFERENCE.matcher(text);
            StringBuilder out = new StringBuilder();
            boolean good = true;
            while (m.find()) {
                Object value = context.getValue(m.group(1).trim());
                good &= value != null;
                String replacement = value == null ? m.group() : context.format(value, context.getLocale());
                m.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(out);
            return new QualifiedValue(out.toString(), good ? DataQuality.GOOD_DATA : DataQuality.REFERENCE_NOT_FOUND);
        };
    }
}
