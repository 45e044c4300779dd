/*
 * Walks a Gson tree and collects every RestReference found in fields that IndexSchema marks as
 * reference fields. Recursion descends through arrays and objects; primitive and null elements add
 * nothing. Once a field is identified as a reference field, its value is parsed as one reference
 * or as a possibly nested array of references, and it is not searched further for other fields.
 */
package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.workers.indexing.IndexSchema;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class JsonRestReferenceFieldExtractor {

    /**
     * Static, so every extractor instance uses the same schema for type checks.
     */
    private static IndexSchema indexSchema = new IndexSchema();

    public void processJsonElement(JsonElement value, List<RestReference> referenceList) {
        if (value.isJsonArray()) {
            processJsonArray(value.getAsJsonArray(), referenceList);
        }  else if (value.isJsonObject()) {
            processJsonObject(value.getAsJsonObject(), referenceList);
        }
    }

    private void processJsonObject(JsonObject object, List<RestReference> referenceList) {

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String fieldName = entry.getKey();
            JsonElement value = entry.getValue();

            // Only the field name is checked, so a reference field is recognised at any depth,
            // whatever the enclosing object.
            if (indexSchema.isType(fieldName, IndexSchema.SchemaType.REFERENCE)) {
                extractReferences(value, referenceList);
            } else {
                processJsonElement(value, referenceList);
            }
        }
    }

    private void processJsonArray(JsonArray array, List<RestReference> referenceList) {
        for (JsonElement value : array) {
            processJsonElement(value, referenceList);
        }
    }

    private void extractReferences(JsonElement value, List<RestReference> referenceList) {

        if (value.isJsonArray()) {
            for (JsonElement singleValue : value.getAsJsonArray()) {
                extractReferences(singleValue, referenceList);
            }
        } else if (value.isJsonObject()) {
            // The object is parsed into a RestReference through the body of a throwaway
            // RestOperation; values that do not yield one are skipped.
            RestOperation operation = RestOperation.create().setParsedBody(value);
            RestReference reference = operation.getTypedBody(RestReference.class);
            if (reference != null) {
                referenceList.add(reference);
            }
        }
    }
}
