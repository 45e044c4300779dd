/*
 * Greater-or-equal node: it matches when the literal's compare() against a found field value is
 * zero or positive. The first constructor argument is the field name, while toString prints the
 * literal first.
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonPrimitive;

public class GeEventExpression extends CompareEventExpression{
    public GeEventExpression(EventExpression lhs, EventExpression rhs) {
        super(lhs, rhs);
    }

    @Override
    public boolean compare(LiteralEventExpression expr, JsonPrimitive prim) {
        return expr.compare(prim) >= 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLhs().toString() + " >= " + getRhs().toString());
        return sb.toString();
    }
}
