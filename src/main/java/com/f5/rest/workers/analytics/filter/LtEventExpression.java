/*
 * Strict less-than test between two expressions: it is true only when the literal's comparison of
 * the JSON primitive is negative, and it prints as "lhs < rhs".
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonPrimitive;

/**
 * Less-than comparison of two expressions.
 */
public class LtEventExpression extends CompareEventExpression {

    public LtEventExpression(EventExpression lhs, EventExpression rhs) {
        super(lhs, rhs);
    }

    @Override
    public boolean compare(LiteralEventExpression expr, JsonPrimitive prim) {
        // The comparison is element against literal. For a double literal 2.0, an element 2.0
        // gives 0 and fails here, while an element 1.5 gives a negative result and passes.
        return expr.compare(prim) < 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLhs().toString());
        sb.append(" < ");
        sb.append(getRhs().toString());
        return sb.toString();
    }
}
