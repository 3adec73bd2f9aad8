// Stand-in for the gateway host (com.garvozo.ignition): a parsed expression.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface Expression {
    QualifiedValue execute() throws Exception;
}
