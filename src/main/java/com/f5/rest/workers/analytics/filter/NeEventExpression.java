/*
 * Not-equals test that takes its answer from an equality expression over the same two operands and
 * inverts it. It prints the operands joined by "!=".
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonObject;

/**
 * Not equals
 */
public class NeEventExpression implements EventExpression {

    private final EventExpression o1;
    private final EventExpression o2;

    public NeEventExpression(EventExpression o1, EventExpression o2) {
        this.o1 = o1;
        this.o2 = o2;
    }

    @Override
    public boolean eval(JsonObject jsonObject) {
        // A new EqEventExpression is built on every eval with the same operands, so this result is
        // always exactly the opposite of what equality reports for the object.
        EqEventExpression eqEventExpression = new EqEventExpression(o1, o2);
        return !eqEventExpression.eval(jsonObject);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(o1.toString());
        sb.append(" != ");
        sb.append(o2.toString());
        return sb.toString();
    }
}
