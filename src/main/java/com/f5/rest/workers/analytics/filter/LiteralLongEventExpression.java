package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A literal long.
 */
public class LiteralLongEventExpression extends LiteralEventExpression {

    private final Long l;

    public LiteralLongEventExpression(Long l) {
        this.l = l;
    }

    /**
     * @return a negative value, zero or a positive value as the supplied element is less than,
     * equal to or greater than the long represented by this.
     * <p/>
     * <p/><em>Implementation Note:</em> If element is not a primitive, we throw an IllegalArgumentException.
     */
    @Override
    public int compare(JsonElement e) {
        if (e.isJsonPrimitive()) {
            JsonPrimitive prim = e.getAsJsonPrimitive();
            return Long.compare(prim.getAsLong(), l);
        }
        throw new IllegalArgumentException("unable to compare " + e);
    }

    @Override
    public Long getLongValue() {
        return l;
    }

    @Override
    public String toString() {
        return l.toString();
    }
}
