package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A literal Double (which is a 64-bit).
 */
public class LiteralDoubleEventExpression extends LiteralEventExpression {

    private final Double d;

    public LiteralDoubleEventExpression(Double d) {
        this.d = d;
    }

    /**
     * @return a negative value, zero or a positive value as the supplied element is less than,
     * equal to or greater than the double represented by this.
     * <p/>
     * <p/><em>Implementation Note:</em> If element is not a primitive, we throw an IllegalArgumentException.
     */
    @Override
    public int compare(JsonElement e) {
        if (e.isJsonPrimitive()) {
            JsonPrimitive prim = e.getAsJsonPrimitive();
            return Double.compare(prim.getAsDouble(), d);
        }
        throw new IllegalArgumentException("unable to compare " + e);
    }

    @Override
    public Double getDoubleValue() {
        return d;
    }

    @Override
    public String toString() {
        return d.toString();
    }
}
