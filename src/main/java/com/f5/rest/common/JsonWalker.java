/*
 * Walks a Gson tree depth-first and lets an Action subclass replace string and number leaves. The
 * walker keeps a stack of property names from the root to the current element, pushed and popped
 * around each visit. Through its back reference to the walker, the Action can ask for the full
 * dotted path of the leaf being changed. Objects are changed in place, while arrays are rebuilt as
 * new JsonArray instances.
 */
package com.f5.rest.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Walks JSON and offers a few choices to modify field values
 */
public final class JsonWalker {

    /**
     * The base Action supports neither strings nor numbers, so a walker built with it returns
     * every leaf unchanged. Subclasses turn on a type and return a replacement, or null to keep
     * the value.
     */
    public static class Action {
        private JsonWalker jsonWalker;

        private void setJsonWalker(JsonWalker jsonWalker) {
            this.jsonWalker = jsonWalker;
        }

        public String modifyString(String propertyName, String jsonString) {
            return null;
        }

        public boolean isStringSupported() {
            return false;
        }

        public Number modifyNumber(String propertyName, Number jsonNumber) {
            return null;
        }

        public boolean isNumberSupported() {
            return false;
        }

        /**
         * @return the full property name of the text/number property currently being
         *         walked on as a . delimited string. Eg: a.b.c.d
         */
        public String getFullPropertyName() {
            // Outside a walk the name stack is empty and this yields an empty string.
            return jsonWalker.getFullPropertyName(DEFAULT_PROPERTY_DELIMITER);
        }

        public String getFullPropertyName(String delimiter) {
            return jsonWalker.getFullPropertyName(delimiter);
        }
    }

    public static final String DEFAULT_PROPERTY_DELIMITER = ".";
    private final Action actions;
    private final Stack<String> propertyNameStack = new Stack<String>();

    /**
     * @param actions implementation of the actions to take on each JsonElement. The same action
     *            object must not be used by more than a JsonWalker object
     */
    public JsonWalker(Action actions) {
        this.actions = actions;
        this.actions.setJsonWalker(this);
    }

    /**
     * Joins the names from root to the current element: for {"a":{"b":"x"}} the stack at x holds a
     * then b, giving a.b. A null delimiter joins the names with nothing between them.
     */
    private String getFullPropertyName(String delimiter) {
        if (delimiter == null) {
            delimiter = "";
        }
        StringBuilder fullName = new StringBuilder();
        @SuppressWarnings("unused")
        String[] stack = propertyNameStack.toArray(new String[propertyNameStack.size()]);
        for (int i = 0, n = propertyNameStack.size(); i < n; i++) {
            fullName.append(propertyNameStack.get(i));
            if (i < n - 1) {
                fullName.append(delimiter);
            }
        }
        return fullName.toString();
    }

    /**
     * The root object itself pushes no name, so its direct fields start the path. Only changed
     * values are written back through the entry set.
     */
    public final JsonObject walkObject(JsonObject jsonObject) {
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement walkedElement = walkObject(entry.getKey(), entry.getValue());
            if (walkedElement != entry.getValue()) {
                entry.setValue(walkedElement);
            }
        }
        return jsonObject;
    }

    public final JsonArray walkObject(String propertyName, JsonArray jsonArray) {
        Iterator<JsonElement> iter = jsonArray.iterator();
        // Each element is walked under the array's own property name, which is pushed again, so a
        // string inside array tags reports tags.tags as its full name.
        JsonArray newArray = new JsonArray();
        while (iter.hasNext()) {
            JsonElement element = iter.next();
            newArray.add(walkObject(propertyName, element));
        }
        return newArray;
    }

    /**
     * Only the leaf name reaches the Action here. Strings are checked before numbers, and a null
     * reply keeps the original primitive.
     */
    public final JsonPrimitive modifyObject(String propertyName, JsonPrimitive jsonPrimitive) {
        if (jsonPrimitive.isString() && actions.isStringSupported()) {
            String jsonString = actions.modifyString(propertyName, jsonPrimitive.getAsString());
            if (jsonString == null) {
                return jsonPrimitive;
            }

            return new JsonPrimitive(jsonString);
        }

        if (jsonPrimitive.isNumber() && actions.isNumberSupported()) {
            Number value = actions.modifyNumber(propertyName, jsonPrimitive.getAsNumber());
            if (value == null) {
                return jsonPrimitive;
            }

            return new JsonPrimitive(value);
        }
        return jsonPrimitive;
    }

    public final JsonElement walkObject(String propertyName, JsonElement element) {
        try {
            // The push sits inside try so the finally block pops it on every return and on
            // exceptions, keeping the stack in step with the recursion.
            propertyNameStack.push(propertyName);
            if (element.isJsonNull()) {
                return element;
            }
            if (element.isJsonObject()) {
                return walkObject(element.getAsJsonObject());
            }
            if (element.isJsonPrimitive()) {
                return modifyObject(propertyName, element.getAsJsonPrimitive());
            }

            if (element.isJsonArray()) {
                return walkObject(propertyName, element.getAsJsonArray());
            }

            throw new RuntimeException("Unknown element type");
        } finally {
            propertyNameStack.pop();
        }
    }
}
