/*
 * Pairs a Gson JSON element with the name of the field that identifies it, and gives that field's
 * value as the element's key.
 */
package com.f5.rest.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A JSON element, optionally keyed by the value of one of its fields.
 */
public class JsonWrapper {

    private final JsonElement jsonElement;
    private final String primaryKeyField;

    /**
     * Wraps a JSON element as is, or the JSON tree of any other object.
     */
    public JsonWrapper(Object value) {
        // Other objects are converted with the shared Gson from RestOperation. No key field is
        // set, so the key is the whole element.
        this(value instanceof JsonElement ? (JsonElement) value : RestOperation.getGson().toJsonTree(value), null);
    }

    public JsonWrapper(JsonElement jsonElement, String primaryKeyField) {
        this.jsonElement = jsonElement;
        this.primaryKeyField = primaryKeyField;
    }

    public JsonElement getJsonElement() {
        return this.jsonElement;
    }

    /**
     * The value of the primary key field when the element is an object that has it; otherwise the
     * whole element, so that equal elements have equal keys.
     */
    public Object getPrimaryKey() {
        if (this.primaryKeyField != null && this.jsonElement != null && this.jsonElement.isJsonObject()) {
            JsonElement key = this.jsonElement.getAsJsonObject().get(this.primaryKeyField);
            // A missing field falls back to the whole element; a field holding JSON null is
            // returned as a JsonNull key.
            if (key != null) {
                return key;
            }
        }
        return this.jsonElement;
    }

    /**
     * Sets a long property of the object, replacing any value it had. Does nothing on a null
     * object.
     */
    public static void setLongPrimitiveValueSafe(JsonObject jsonObject, String propertyName, Long value) {
        if (jsonObject == null) {
            return;
        }
        // A null value is stored as JSON null, since Gson's addProperty does that for a null
        // number.
        jsonObject.addProperty(propertyName, value);
    }
}
