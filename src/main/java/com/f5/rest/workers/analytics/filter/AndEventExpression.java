/*
 * Logical AND of two event expressions; a missing operand makes the whole test false.
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonObject;

public class AndEventExpression implements EventExpression {
    private final EventExpression o1;
    private final EventExpression o2;
    public AndEventExpression(EventExpression o1, EventExpression o2) {
        this.o1 = o1;
        this.o2 = o2;
    }

    @Override
    public boolean eval(JsonObject jsonObject) {
        if(o1 == null || o2 == null) {
            return false;
        }
        // Short-circuits: the second operand is not evaluated once the first is false.
        return o1.eval(jsonObject) && o2.eval(jsonObject);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(o1.toString() + " && " + o2.toString());
        return sb.toString();
    }
}
