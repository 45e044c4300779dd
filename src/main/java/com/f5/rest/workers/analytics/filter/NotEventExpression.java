/*
 * Logical negation of a single child expression, which prints as "!" followed by the child.
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonObject;

/**
 * NOT expression
 */
public class NotEventExpression implements EventExpression {

    private final EventExpression o1;

    public NotEventExpression(EventExpression o1) {
        this.o1 = o1;
    }

    @Override
    public boolean eval(JsonObject jsonObject) {
        if (o1 != null) {
            // The child is evaluated against the same object and its result inverted.
            return !o1.eval(jsonObject);
        }
        // A missing child yields false, not true.
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("!");
        sb.append(o1.toString());
        return sb.toString();
    }
}
