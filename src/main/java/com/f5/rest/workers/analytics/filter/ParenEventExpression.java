/*
 * Grouping node that evaluates exactly as its single child does. It exists so the printed form
 * keeps the parentheses that set precedence, such as "(a || b)".
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonObject;

/**
 * Parentheses expression
 */
public class ParenEventExpression implements EventExpression {

    private final EventExpression o1;

    public ParenEventExpression(EventExpression o1) {
        this.o1 = o1;
    }

    @Override
    public boolean eval(JsonObject jsonObject) {
        // Evaluation passes straight through, because the grouping already shaped the tree when it
        // was built.
        return o1.eval(jsonObject);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(o1.toString());
        sb.append(")");
        return sb.toString();
    }
}
