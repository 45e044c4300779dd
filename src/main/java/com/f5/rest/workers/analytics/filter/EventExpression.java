/*
 * Boolean test over a Gson JsonObject, composed into trees of nodes.
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonObject;

public interface EventExpression {
    boolean eval(JsonObject o);
    @Override
    String toString();
}
