package com.f5.rest.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializes the state with the shared Gson, then walks its public fields. For each enum field,
 * and each array or collection of enums, it adds a sibling entry that lists every constant of that
 * enum.
 */
public class RestWorkerStateSerializer implements JsonSerializer<RestWorkerState> {

    @Override
    public JsonElement serialize(RestWorkerState state, Type typeOfSrc, JsonSerializationContext context) {
        Gson gson = RestOperation.getGson();
        JsonElement elem = gson.toJsonTree(state);
        JsonObject jsonObject = elem.getAsJsonObject();
        enumObjectLevel(jsonObject, state, context, new HashSet<Map.Entry<Class<?>, Class<?>>>());
        return jsonObject;
    }

    /**
     * Enumerate non-primitive type fields of an object and add the fields as extra entries in the jsonobject.
     * @param jsonObject the jsonobject representing the current object
     * @param obj the current object that is being enumerated.
     * @param parents - to avoid circular references, use this set of the object parents- if a parent exists in the set, skip
     * current object
     */
    private void enumObjectLevel(JsonObject jsonObject, Object obj, JsonSerializationContext context, Set<Map.Entry<Class<?>, Class<?>>> parents) {
        Class<?> type = obj.getClass();
        // Plain objects are keyed as (class, null), and arrays and collections as (container type,
        // element type). The guard works by type, not by instance, so a nested field of a class
        // already being walked is skipped.
        AbstractMap.Entry<Class<?>, Class<?>> completeType = new AbstractMap.SimpleEntry<Class<?>, Class<?>>(type, null);
        if (parents.contains(completeType)) { // skip circular references
            return;
        }
        parents.add(completeType);
        // Each child is looked up in the tree by its Java field name, so the tree must use field
        // names as its keys.
        for (Field f : obj.getClass().getFields()) { // only public fields are considered
            Class<?> clzz = f.getType();
            if (ReflectionHelper.isBaseType(clzz)) { // base types are skipped
                continue;
            }
            Object fieldObj = null;
            try { // retrieve the field's value from the object
                fieldObj = f.get(obj);
            } catch (IllegalAccessException e) { // this should never happen!
                continue;
            }
            JsonElement child = jsonObject.get(f.getName());
            if (fieldObj == null || child == null) {
                continue;
            }

            if (clzz.isArray()) {
                enumArrayLevel(jsonObject.getAsJsonArray(f.getName()), fieldObj, f, context, parents, jsonObject);
            } else if (Collection.class.isAssignableFrom(clzz)) {
                enumCollectionLevel(jsonObject.getAsJsonArray(f.getName()), fieldObj, f, context, parents, jsonObject);
            } else if (!clzz.isEnum()) { // nested objects are enumerated recursively
                if (child.isJsonObject()) {
                    enumObjectLevel(child.getAsJsonObject(), fieldObj, context, parents);
                }
            } else {
                addEnumValues(f.getName(), clzz, context, jsonObject);
            }
        }
        // Removing the key on the way out keeps the set limited to the current ancestor path, so
        // sibling fields of the same type are still walked.
        parents.remove(completeType);
    }

    /**
     * Enumerate over all elements in a field that corresponds to an array type
     * @param jsonArray the array of jsonelements representing the elements within an array.
     * @param arrayObj the current array object
     * @param arrayField the current field
     * @param parents - parents chain is used to avoid circular references
     */
    private void enumArrayLevel(JsonArray jsonArray, Object arrayObj, Field arrayField, JsonSerializationContext context,
                                Set<Map.Entry<Class<?>, Class<?>>> parents, JsonObject jsonObject) {
        Class<?> arrayType = arrayField.getType();
        // This uses the declared type, so an Object[] field holding enums gets no value list.
        Class<?> compType = arrayType.getComponentType(); // get component type from the field's type (instead of the object)
        AbstractMap.Entry<Class<?>, Class<?>> completeType = new AbstractMap.SimpleEntry<Class<?>, Class<?>>(
                arrayType, compType);
        if (parents.contains(completeType)) {
            return;
        }
        parents.add(completeType);
        int i;
        for (i = 0; i < jsonArray.size(); i++) {
            JsonElement jsonArrayElement = jsonArray.get(i);
            if (jsonArrayElement.isJsonObject()) {
                // Objects are paired by index: the i-th JSON element is taken to be the i-th array
                // element.
                enumObjectLevel(jsonArrayElement.getAsJsonObject(), Array.get(arrayObj, i), context, parents);
            } else if (jsonArrayElement.isJsonPrimitive()) { // we only check the first jsonelement to see if it is a primitive type
                // so we can skip enumeration
                addEnumValues(arrayField.getName(), compType, context, jsonObject);
                break;
            }
        }
        parents.remove(completeType);
    }

    /**
     * Enumerate over elements in a field that corresponds to a collection type
     * @param jsonArray the array of jsonelements representing the elements within a collection.
     * @param collectionObj the current collection object
     * @param collField the current field
     * @param parents - parents chain is used to avoid circular references
     */
    private void enumCollectionLevel(JsonArray jsonArray, Object collectionObj, Field collField, JsonSerializationContext context, Set<Map.Entry<Class<?>, Class<?>>> parents, JsonObject jsonObject) {
        Class<?> collType = collField.getType();
        Class<?> actualType = null;
        Type genericType = collField.getGenericType();
        // The element class is resolved only when the field declares exactly one type argument and
        // it is a plain class. Wildcards and nested generics leave actualType null, and then no
        // enum list is added.
        if (genericType != null && genericType instanceof ParameterizedType) { // retrieve the class of the element declared in the collection
            ParameterizedType pType = (ParameterizedType) genericType;
            Type[] argTypes = pType.getActualTypeArguments();
            if (argTypes != null && argTypes.length == 1) {
                if (argTypes[0] instanceof Class<?>) {
                    actualType = (Class<?>) argTypes[0];
                }
            }
        }

        AbstractMap.Entry<Class<?>, Class<?>> completeType = new AbstractMap.SimpleEntry<Class<?>, Class<?>>(
                collType, actualType);
        if (parents.contains(completeType)) {
            return;
        }
        parents.add(completeType);
        int i = 0;
        Iterator<?> it = ((Collection<?>) collectionObj).iterator();
        while (it.hasNext()) {
            // This relies on the JSON array having the same order and length as the collection's
            // iteration.
            JsonElement jsonArrayElement = jsonArray.get(i);
            Object ele = it.next();
            if (jsonArrayElement.isJsonObject()) {
                enumObjectLevel(jsonArrayElement.getAsJsonObject(), ele, context, parents);
            } else if (jsonArrayElement.isJsonPrimitive()) { // we only check the first jsonelement to see if it is a primitive type
                // so we can skip enumeration
                addEnumValues(collField.getName(), actualType, context, jsonObject);
                break;
            }
            i++;
        }
        parents.remove(completeType);
    }

    private void addEnumValues(String fieldName, Class<?> clzz, JsonSerializationContext context, JsonObject jsonObject) {
        if (clzz == null) {
            return;
        }
        // getEnumConstants returns null for non-enum classes, so only enums get an entry.
        Object[] enumConstants = clzz.getEnumConstants();
        if (enumConstants == null) {
            return;
        }
        List<String> enumValues = new ArrayList<>(enumConstants.length);
        for (Object oEnum : enumConstants) {
            enumValues.add(oEnum.toString());
        }
        JsonElement jsonEnumValues = context.serialize(enumValues);
        // For example, field "status" gets "statusEnumValues". Values come from toString, so an
        // overridden toString changes what is listed.
        String enumName = fieldName + "EnumValues";
        jsonObject.add(enumName, jsonEnumValues);
    }

    
}
