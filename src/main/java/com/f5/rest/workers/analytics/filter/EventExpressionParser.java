/*
 * Turns an OData filter string into a tree of EventExpression nodes and applies it to Gson
 * objects. The String constructor parses with odata4j's OptionsQueryParser.
 * getEventExpression(CommonExpression) then walks the parsed tree, sending each node to the
 * overload for its concrete type, which recurses into the operands and wraps them in the matching
 * node. Property names and string literals both become LiteralStringEventExpression, so
 * comparisons rely on operand position to tell the field from the value. findElementsByName gives
 * comparisons a lookup by slash-separated path into nested objects.
 */
package com.f5.rest.workers.analytics.filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.odata4j.expression.AndExpression;
import org.odata4j.expression.BoolCommonExpression;
import org.odata4j.expression.BoolParenExpression;
import org.odata4j.expression.CommonExpression;
import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.EqExpression;
import org.odata4j.expression.Expression;
import org.odata4j.expression.GeExpression;
import org.odata4j.expression.GtExpression;
import org.odata4j.expression.LeExpression;
import org.odata4j.expression.LiteralExpression;
import org.odata4j.expression.LtExpression;
import org.odata4j.expression.NeExpression;
import org.odata4j.expression.NotExpression;
import org.odata4j.expression.OrExpression;
import org.odata4j.producer.resources.OptionsQueryParser;

public class EventExpressionParser {
    /**
     * Root of the built tree, fixed at construction; eval, filter and toString all delegate to it.
     */
    private EventExpression eventExpression;

    public EventExpressionParser(BoolCommonExpression bce) {
        eventExpression = getEventExpression(bce);
    }

    public EventExpressionParser(String odataFilter) {
        // Any exception thrown while parsing or converting propagates out of this constructor.
        this(OptionsQueryParser.parseFilter(odataFilter));
    }

    private EventExpression getEventExpression(AndExpression expr) {
        // Operands are converted left then right; an unsupported node on either side throws
        // IllegalArgumentException from the dispatcher before this node is built.
        CommonExpression lhs = expr.getLHS();
        CommonExpression rhs = expr.getRHS();
        EventExpression ev1 = getEventExpression(lhs);
        EventExpression ev2 = getEventExpression(rhs);
        return new AndEventExpression(ev1, ev2);
    }

    private EventExpression getEventExpression(OrExpression expr) {
        CommonExpression lhs = expr.getLHS();
        CommonExpression rhs = expr.getRHS();
        EventExpression ev1 = getEventExpression(lhs);
        EventExpression ev2 = getEventExpression(rhs);
        return new OrEventExpression(ev1, ev2);
    }

    private EventExpression getEventExpression(EqExpression expr) {
        // The OData left operand becomes the first constructor argument, which
        // CompareEventExpression reads as the field name: Status eq 'up' gives an equality node
        // with field Status and value up.
        CommonExpression lhs = expr.getLHS();
        CommonExpression rhs = expr.getRHS();
        EventExpression ev1 = getEventExpression(lhs);
        EventExpression ev2 = getEventExpression(rhs);
        return new EqEventExpression(ev1, ev2);
    }

    private EventExpression getEventExpression(NeExpression expr) {
        CommonExpression lhs = expr.getLHS();
        CommonExpression rhs = expr.getRHS();
        EventExpression ev1 = getEventExpression(lhs);
        EventExpression ev2 = getEventExpression(rhs);
        return new NeEventExpression(ev1, ev2);
    }

    private EventExpression getEventExpression(NotExpression expr) {
        // Unary: only the single inner expression is converted and wrapped.
        CommonExpression commonExpr = expr.getExpression();
        EventExpression ev = getEventExpression(commonExpr);
        return new NotEventExpression(ev);
    }

    private EventExpression getEventExpression(LtExpression expr) {
        // Same operand order as the equality case: the OData left side is passed first and so is
        // treated as the field name.
        CommonExpression lhs = expr.getLHS();
        CommonExpression rhs = expr.getRHS();
        EventExpression ev1 = getEventExpression(lhs);
        EventExpression ev2 = getEventExpression(rhs);

        return new LtEventExpression(ev1, ev2);
    }

    private EventExpression getEventExpression(LeExpression expr) {
        CommonExpression lhs = expr.getLHS();
        CommonExpression rhs = expr.getRHS();
        EventExpression ev1 = getEventExpression(lhs);
        EventExpression ev2 = getEventExpression(rhs);

        return new LeEventExpression(ev1, ev2);
    }

    private EventExpression getEventExpression(GtExpression expr) {
        CommonExpression lhs = expr.getLHS();
        CommonExpression rhs = expr.getRHS();
        EventExpression ev1 = getEventExpression(lhs);
        EventExpression ev2 = getEventExpression(rhs);

        return new GtEventExpression(ev1, ev2);
    }

    private EventExpression getEventExpression(GeExpression expr) {
        CommonExpression lhs = expr.getLHS();
        CommonExpression rhs = expr.getRHS();
        EventExpression ev1 = getEventExpression(lhs);
        EventExpression ev2 = getEventExpression(rhs);

        return new GeEventExpression(ev1, ev2);
    }

    private EventExpression getEventExpression(BoolParenExpression expr) {
        // The parenthesised expression is kept as its own node rather than flattened.
        CommonExpression commonExpr = expr.getExpression();
        EventExpression ev = getEventExpression(commonExpr);
        return new ParenEventExpression(ev);
    }

    private EventExpression getEventExpression(LiteralExpression expr) {
        // Integral values widen to long and floating values to double, so comparisons only ever
        // see string, long or double literals.
        Object obj = Expression.literalValue(expr);
        if(obj instanceof String) {
            return new LiteralStringEventExpression((String)obj);
        } else if(obj instanceof Long) {
            return new LiteralLongEventExpression((Long)obj);
        } else if(obj instanceof Integer) {
            return new LiteralLongEventExpression(((Integer)obj).longValue());
        } else if(obj instanceof Double) {
            return new LiteralDoubleEventExpression((Double)obj);
        } else if(obj instanceof Float){
            return new LiteralDoubleEventExpression(((Float)obj).doubleValue());
        } else {
            // Any other literal value type is rejected with IllegalArgumentException.
            throw new IllegalArgumentException("unknown type: " + obj.toString());
        }
    }

    private EventExpression getEventExpression(EntitySimpleProperty expr) {
        // A bare property reference becomes a string node holding its name, the form
        // CompareEventExpression requires on its field side.
        return new LiteralStringEventExpression(expr.getPropertyName());
    }

    /**
     * Overloads are picked at compile time by static type, and getLHS/getRHS return
     * CommonExpression, so every recursive call lands here and this instanceof chain does the real
     * dispatch.
     */
    private EventExpression getEventExpression(CommonExpression expr) {
        if(expr instanceof AndExpression) {
            return getEventExpression((AndExpression)expr);
        } else if(expr instanceof OrExpression) {
            return getEventExpression((OrExpression)expr);
        } else if(expr instanceof EqExpression) {
            return getEventExpression((EqExpression)expr);
        } else if(expr instanceof NeExpression) {
            return getEventExpression((NeExpression)expr);
        } else if(expr instanceof NotExpression) {
            return getEventExpression((NotExpression)expr);
        } else if(expr instanceof LtExpression) {
            return getEventExpression((LtExpression)expr);
        } else if(expr instanceof LeExpression) {
            return getEventExpression((LeExpression)expr);
        } else if(expr instanceof GtExpression) {
            return getEventExpression((GtExpression)expr);
        } else if(expr instanceof GeExpression) {
            return getEventExpression((GeExpression)expr);
        } else if(expr instanceof BoolParenExpression) {
            return getEventExpression((BoolParenExpression)expr);
        } else if(expr instanceof EntitySimpleProperty) {
            return getEventExpression((EntitySimpleProperty)expr);
        } else if(expr instanceof LiteralExpression) {
            return getEventExpression((LiteralExpression)expr);
        } else {
            // Node types without a branch, such as arithmetic or method-call expressions, end the
            // conversion with IllegalArgumentException.
            throw new IllegalArgumentException("unknown expression type: " + expr);
        }
    }

    static List<JsonElement> findElementsByName(String name, JsonElement jsonElement) {
        // Starts with an empty path, so a primitive passed in directly never matches; only values
        // under some object key can.
        return findElementsByName(name, jsonElement, new Stack<String>());
    }

    /**
     * The stack's top is always the full slash-joined path of the element being visited; object
     * keys extend it, while array items reuse their parent's path. In {"a":{"b":[1,{"c":2}]}} the
     * name a/b finds 1 and the name a/b/c finds 2.
     */
    static List<JsonElement> findElementsByName(String name, JsonElement jsonElement, Stack<String> pathStack) {
        List<JsonElement> foundElements = new ArrayList<>();
        if(jsonElement.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
                JsonElement element = entry.getValue();
                String elementName = entry.getKey();
                // Construct full path and save it to the stack before recursion
                if (pathStack.isEmpty()) {
                    // A top-level key is its own path, with no leading slash.
                    pathStack.push(elementName);
                } else {
                    StringBuilder stringBuilder = new StringBuilder(256)
                            .append(pathStack.peek())
                            .append("/")
                            .append(elementName);
                    pathStack.push(stringBuilder.toString());
                }
                foundElements.addAll(findElementsByName(name, element, pathStack));
                // Remove full path from the stack (pop) after recursion, in order to verify next element on this level
                pathStack.pop();
            }
        } else if(jsonElement.isJsonArray()) {
            JsonArray array = jsonElement.getAsJsonArray();
            // Items are not indexed in the path, so every primitive in an array under a matching
            // path is returned.
            for(int i = 0; i < array.size(); i++) {
                foundElements.addAll(findElementsByName(name, array.get(i), pathStack));
            }
        } else if(jsonElement.isJsonPrimitive()) {
            // Compare current element (top of stack) with requested name
            // The primitive matches only when its full path equals the requested name
            if (!pathStack.isEmpty() && pathStack.peek().equals(name)) {
                foundElements.add(jsonElement);
            }
        }
        // JSON nulls fit none of the branches, so a null-valued field is never returned.
        return foundElements;
    }

    @Override
    public String toString() {
        return eventExpression.toString();
    }

    public boolean eval(JsonObject jsonObject) {
        return eventExpression.eval(jsonObject);
    }

    /**
     * Builds a new list of the objects that pass, in input order, and leaves the input list
     * unchanged; Status eq 'up' over objects with Status up and down keeps only the first.
     */
    public List<JsonObject> filter(List<JsonObject> objList) {
        List<JsonObject> rc = new ArrayList<>();
        for(JsonObject o : objList) {
            if(eval(o)) {
                rc.add(o);
            }
        }

        return rc;
    }
}
