package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class LiteralEventExpression implements EventExpression {

    @Override
    public boolean eval(JsonObject jsonObject) {
        return true;
    }

    /**
     * @return less than 0 if the element (which must be JsonPrimitive) is less than this.
     */
    public abstract int compare(JsonElement element);

    public String getStringValue() {
        throw new IllegalArgumentException("not implemented");
    }

    public Double getDoubleValue() {
        throw new IllegalArgumentException("not implemented");
    }

    public Long getLongValue() {
        throw new IllegalArgumentException("not implemented");
    }
}
