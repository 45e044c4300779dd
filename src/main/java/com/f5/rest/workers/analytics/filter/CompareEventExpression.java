/*
 * Shared evaluation for comparison nodes. The rhs operand names a JSON field, the lhs operand
 * holds the literal to compare with, and each subclass's compare() decides how the comparison
 * result is read. eval collects the field's primitive values and succeeds if any single one
 * passes.
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

public abstract class CompareEventExpression implements EventExpression{
    private final EventExpression rhs;
    private final EventExpression lhs;
    public CompareEventExpression(EventExpression rhs, EventExpression lhs) {
        this.rhs = rhs;
        this.lhs = lhs;
    }
    public EventExpression getRhs() {return this.rhs;}
    public EventExpression getLhs() {return this.lhs;}
    public abstract boolean compare(LiteralEventExpression e, JsonPrimitive p);

    @Override
    public boolean eval(JsonObject jsonObject) {
        // Only a string field name paired with a literal qualifies; any other operand shape
        // evaluates to false rather than throwing.
        if(rhs instanceof LiteralStringEventExpression == false ||
                lhs instanceof LiteralEventExpression == false) {
            return false;
        }

        String fieldName = ((LiteralStringEventExpression)rhs).getStringValue();
        if(fieldName == null || fieldName.isEmpty()) {
            return false;
        }

        LiteralEventExpression e = (LiteralEventExpression)lhs;
        JsonElement primElement;
        // A top-level primitive is compared directly. Otherwise, for example a nested field
        // addressed as a/b, the full-path search runs and one matching value is enough.
        if(jsonObject.has(fieldName) && (primElement = jsonObject.get(fieldName)).isJsonPrimitive()) {
            JsonPrimitive p = primElement.getAsJsonPrimitive();
            return compare(e, p);
        }
        else {
            List<JsonElement> foundElements = EventExpressionParser.findElementsByName(fieldName, jsonObject);
            for(JsonElement element : foundElements) {
                JsonPrimitive p = element.getAsJsonPrimitive();
                if(compare(e, p)) {
                    return true;
                }
            }
        }

        return false;
    }
}
