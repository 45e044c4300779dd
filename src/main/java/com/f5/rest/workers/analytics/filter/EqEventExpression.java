/*
 * Equality node: it matches when the literal's compare() against a found field value returns zero.
 * The first constructor argument is the field name and is printed before ==.
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonPrimitive;

public class EqEventExpression extends CompareEventExpression {
    public EqEventExpression(EventExpression o1, EventExpression o2) {
        super(o1, o2);
    }

    @Override
    public boolean compare(LiteralEventExpression expr, JsonPrimitive prim) {
        return expr.compare(prim) == 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getRhs() + " == " + getLhs());
        return sb.toString();
    }
}
