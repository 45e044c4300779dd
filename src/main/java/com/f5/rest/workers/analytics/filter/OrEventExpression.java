/*
 * Logical OR of two child expressions evaluated against the same JSON object, which prints as "a
 * || b".
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonObject;

/**
 * Or expression
 */
public class OrEventExpression implements EventExpression {

    private final EventExpression o1;
    private final EventExpression o2;

    public OrEventExpression(EventExpression o1, EventExpression o2) {
        this.o1 = o1;
        this.o2 = o2;
    }

    @Override
    public boolean eval(JsonObject jsonObject) {
        // Both children must be present, or the result is false even if one side alone would
        // match. The || short-circuits, so o2 is not evaluated once o1 is true.
        if (o1 != null && o2 != null) {
            return o1.eval(jsonObject) || o2.eval(jsonObject);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(o1.toString());
        sb.append(" || ");
        sb.append(o2.toString());
        return sb.toString();
    }
}
