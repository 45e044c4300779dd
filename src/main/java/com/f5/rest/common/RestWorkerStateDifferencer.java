package com.f5.rest.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class compares 2 objects that have JsonObject representation.
 * Comparison is control by provided configuration parameters. You can
 * configure the differ for single object atomic comparison and for
 * collection comparisons being more specific about primary keys used for comparison.
 *
 * If a thread pool is set, the comparison runs in that thread pool and the completion
 * is called from there as well; otherwise it runs on the caller thread.
 *
 */
public class RestWorkerStateDifferencer {

    /**
     * Only ARRAY affects how a common field is compared. Every other type is compared with equals.
     */
    enum JsonPropertyType {
        NULL,
        OBJECT,
        ARRAY,
        PRIMITIVE;
    }

    private static RestLogger                   LOGGER = new RestLogger(
            RestWorkerStateDifferencer.class, "");
    private Exception                           exception;
    private JsonObject                          stateA;
    private JsonObject                          stateB;
    private Executor                            threadPool;
    private RestWorkerStateDifferenceResult     finalResult;
    private CompletionHandler<RestWorkerStateDifferenceResult> completion;
    /**
     * The constructor sets an empty primary key map. setParams rejects a null one, because
     * createWrapper looks keys up in it.
     */
    private RestWorkerStateDifferencerParams                   config = new RestWorkerStateDifferencerParams();
    /**
     * Allows at most one start per instance, even when several threads call start.
     */
    private final AtomicInteger                 startCount      = new AtomicInteger();

    /**
     * Create the default RestWorkerStateDifferencer, diff for atomic objects, no ignore fields.
     * To diff collections, configure the differencer with the setters or setParams.
     *
     * @return a new differencer
     */
    public static RestWorkerStateDifferencer create() {
        return new RestWorkerStateDifferencer();
    }

    private RestWorkerStateDifferencer() {

        this.config.primaryKeysPerProperty = new HashMap<>();
    }

    /**
     * Set the thread pool used for difference calculation. If null, caller thread
     * is used.
     *
     * @param threadPool
     *            the thread pool used for difference calculation, null to use the
     *            caller thread.
     * @return this instance for fluent creation
     */
    public RestWorkerStateDifferencer setThreadPool(final Executor threadPool) {
        this.threadPool = threadPool;
        return this;
    }

    /**
     * Mark the state as to be handled as a collection, or not. If the underlying state
     * is not a collection, or if the underlying state is created with a complex structure
     * of sublists, you can treat the state as an atomic object rather then as a collection
     * of items that is identified.
     *
     * @param isCollection
     *            true for a collection, false for non collection mode
     * @return this instance for fluent creation
     */
    public RestWorkerStateDifferencer setCollection(final boolean isCollection) {
        this.config.isCollection = isCollection;
        return this;
    }

    /**
     * Set the completion handler. If supplied, the result of the difference calculation will
     * be sent to the handler. If not supplied, the caller will be able to query for the result
     * after checking for completion of the difference test.
     *
     * @param completion
     *            completion handler, which has the diff result passed to it.
     * @return this instance for fluent creation
     */
    public RestWorkerStateDifferencer setCompletion(
            final CompletionHandler<RestWorkerStateDifferenceResult> completion) {
        this.completion = completion;
        return this;
    }

    /**
     * Allow or disallow ignore of fields that are common to a local
     * RestWorkerState instance. Set this to true when comparing two objects
     * of type RestWorkerState. The fields are:
     * {generation, lastUpdateMicros, selfLink, kind}
     *
     * @param ignore
     *            true to ignore those fields, false otherwise
     * @return this instance for fluent creation
     */
    public RestWorkerStateDifferencer setIgnoreRestWorkerStateFields(final boolean ignore) {
        this.config.ignoreRestWorkerStateFields = ignore;
        return this;
    }

    /**
     * Ignore the 'lastUpdateMicros' field in the comparison.
     * @param ignore
     *      true to ignore 'lastUpdateMicros', false otherwise
     * @return
     *      this instance for fluent creation
     */
    public RestWorkerStateDifferencer setIgnoreLastUpdateMicros(final boolean ignore) {
        this.config.ignoreLastUpdateMicros = ignore;
        return this;
    }

    /**
     * Set parameter configuration, as a single call, rather than using the individual
     * methods in this class (which set each individual parameter directly)
     *
     * @param request
     *            the parameters to set
     * @return
     *            this instance for fluent creation
     */
    public RestWorkerStateDifferencer setParams(final RestWorkerStateDifferencerParams request) {
        if (request == null) {
            throw new IllegalArgumentException("request");
        }
        if (request.primaryKeysPerProperty == null) {
            throw new IllegalArgumentException("request.primaryKeysPerProperty");
        }
        // Replaces the whole configuration with the caller's object itself, so later changes to
        // that object affect this differencer.
        this.config = request;
        return this;
    }

    /**
     * Set the left side object / state in the difference operation. The object can be
     * JsonWrapper, Gson JsonObject, or any other object. If the latter case, the object will be converted
     * to a JsonObject for internal processing.
     *
     * @param state
     *            the left state object to calculate the difference for
     * @return
     *            this instance for fluent creation
     */
    public RestWorkerStateDifferencer setStateA(final Object state) {
        // A JsonObject argument is kept as is. Any other object is converted now, so later changes
        // to it are not seen.
        this.stateA = convertToJsonObject(state);
        return this;

    }

    /**
     * Set the left side object by calling the RestOperation#getParsedBody method, which will convert
     * the body to a JsonObject
     *
     * @param state
     *            the operation object that contains the body in JSON format
     * @return
     *            this instance for fluent creation
     */
    public RestWorkerStateDifferencer setStateA(final RestOperation state) {
        this.stateA = convertToJsonObject(state.getParsedBody());
        return this;
    }

    /**
     * Set the right side object by calling the RestOperation#getParsedBody method, which will convert
     * the body to a JsonObject
     *
     * @param state
     *            the operation object that contains the body in JSON format
     * @return
     *            this instance for fluent creation
     */
    public RestWorkerStateDifferencer setStateB(final RestOperation state) {
        this.stateB = convertToJsonObject(state.getParsedBody());
        return this;
    }

    /**
     * Set the right side object used in the difference operation. The object can be
     * JsonWrapper, Gson JsonObject, or any other object. If the latter case, the object will be converted
     * to a JsonObject for internal processing.
     *
     * @param state
     *         the right state object to calculate the difference for
     * @return
     *         this instance for fluent creation
     */
    public RestWorkerStateDifferencer setStateB(final Object state) {
        this.stateB = convertToJsonObject(state);
        return this;
    }

    /**
     * Gson turns null into JSON null, which is not an object, so a null state is rejected here. A
     * JsonWrapper whose element is not an object makes getAsJsonObject throw.
     */
    JsonObject convertToJsonObject(final Object value) {
        JsonObject gsonObject = null;
        if (value instanceof JsonObject) {
            gsonObject = (JsonObject) value;
        } else if (value instanceof JsonWrapper) {
            final JsonWrapper jw = (JsonWrapper) value;
            gsonObject = jw.getJsonElement().getAsJsonObject();
        } else {
            final JsonElement gsonElement = RestOperation.getGson().toJsonTree(value);
            if (!gsonElement.isJsonObject()) {
                throw new IllegalArgumentException("state is not an JSON object");
            }
            gsonObject = gsonElement.getAsJsonObject();
        }
        return gsonObject;
    }

    /**
     * Start the calculation of the difference operation. Preconditions are:
     * - left state set
     * - right state set
     *
     * @return
     *         this instance for fluent creation
     */
    public RestWorkerStateDifferencer start() {
        if (this.stateA == null) {
            throw new IllegalArgumentException("stateA");
        }
        if (this.stateB == null) {
            throw new IllegalArgumentException("stateB");
        }
        // The state checks come before the increment, so a failed precondition does not use up the
        // single start.
        if (this.startCount.incrementAndGet() > 1) {
            throw new IllegalArgumentException("Already started");
        }
        // The result is created before the work is dispatched. While it is still NONE, getResult
        // returns null.
        initializeResult();
        if (this.threadPool != null) {
            LOGGER.fine("Using threadpool for concurrent calculation");
            this.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    calculateDifference(RestWorkerStateDifferencer.this.stateA, RestWorkerStateDifferencer.this.stateB);
                }
            });
        } else {
            calculateDifference(this.stateA, this.stateB);
        }

        return this;
    }

    /**
     * Every list and map is created here, so the insert methods never check for null.
     */
    void initializeResult() {
        this.finalResult = new RestWorkerStateDifferenceResult();
        this.finalResult.itemsAdded = new ArrayList<>();
        this.finalResult.perCollectionItemsAdded = new HashMap<>();
        this.finalResult.itemsDeleted = new ArrayList<>();
        this.finalResult.perCollectionItemsDeleted = new HashMap<>();
        this.finalResult.itemsChanged = new ArrayList<>();
        this.finalResult.itemsChangedFrom = new ArrayList<>();
        this.finalResult.perCollectionItemsChanged = new HashMap<>();
    }

    /**
     * The result object is only returned if a completion handler was not set.
     *
     * @return
     *         the result object, or null if not started or no result is available.
     * @throws Exception
     *             an exception if the calculation failed, or an IllegalStateException if
     *             a completion handler was set.
     */
    public RestWorkerStateDifferenceResult getResult() throws Exception {
        if (this.completion != null) {
            throw new IllegalStateException("Completion set, can not return result");
        }
        if (this.startCount.get() == 0) {
            return null;
        }
        if (this.exception != null) {
            throw this.exception;
        }
        // NONE means the calculation has not finished yet, for example when it runs in the thread
        // pool.
        if (this.finalResult.result == RestWorkerStateDifferenceResult.EqualityResult.NONE) {
            return null;
        }
        return this.finalResult;
    }

    /**
     * Counts only fields that are not ignored. Example: A {x:1,y:2} and B {x:1,z:3} give aCount 2,
     * bCount 2 and commonCount 1, which is NOT_EQUAL. A {x:1} and B {x:1,z:3} give
     * MORE_FIELDS_PRESENT_BUT_EQUAL.
     */
    private void calculateDifference(final JsonObject first, final JsonObject second) {
        try {

            final int aCount = getFieldCount(first);
            int bCount = 0;
            int commonCount = 0;
            int propertiesNotEqual = 0;
            for (final Map.Entry<String, JsonElement> bEntry : second.entrySet()) {

                // if field exists in B, loop through and find matching
                // field in A
                if (isFieldIgnored(bEntry.getKey())) {
                    continue;
                }
                bCount++;

                // see if there is a matching field in A, by that name
                final JsonElement aPropertyValue = first.get(bEntry.getKey());
                if (aPropertyValue == null) {
                    continue;
                }

                commonCount++;
                // there is a common field. process it
                final JsonElement bPropertyValue = bEntry.getValue();

                // handle collections
                if (getJsonType(aPropertyValue) == JsonPropertyType.ARRAY
                        && getJsonType(bPropertyValue) == JsonPropertyType.ARRAY) {
                    // Arrays do not add to propertiesNotEqual. Their differences go into the
                    // result collections and are counted through numChanges. An array compared
                    // with a non-array falls through to equals.
                    calculateCollectionDifference(bEntry.getKey(), (JsonArray) aPropertyValue, (JsonArray) bPropertyValue);
                    continue;
                }

                // simple value type, compare.
                if (!bPropertyValue.equals(aPropertyValue)) {
                    propertiesNotEqual++;
                }
            }

            int numChanges = 0;
            // In collection mode only the "items" lists count, so differences recorded for other
            // arrays do not make the result NOT_EQUAL. Outside collection mode the map sizes count
            // properties that have changes, not items.
            if (this.config.isCollection) {
                numChanges = this.finalResult.itemsAdded.size() + this.finalResult.itemsDeleted
                        .size() + this.finalResult.itemsChanged.size();
            } else {
                numChanges = this.finalResult.perCollectionItemsAdded.size() + this.finalResult.perCollectionItemsDeleted
                        .size() + this.finalResult.perCollectionItemsChanged.size();
            }

            // if both sides have more fields that the common set, they are incompatible
            if (aCount > commonCount && bCount > commonCount) {
                this.finalResult.result = RestWorkerStateDifferenceResult.EqualityResult.NOT_EQUAL;
            } else if (propertiesNotEqual > 0 || (numChanges > 0)) {
                // at least one property between the pairs was different
                this.finalResult.result = RestWorkerStateDifferenceResult.EqualityResult.NOT_EQUAL;
            } else {
                if (aCount < bCount) {
                    // right hand side contains extra fields
                    this.finalResult.result =
                            RestWorkerStateDifferenceResult.EqualityResult.MORE_FIELDS_PRESENT_BUT_EQUAL;
                } else if (aCount > bCount) {
                    // left hand side contains extra fields
                    this.finalResult.result =
                            RestWorkerStateDifferenceResult.EqualityResult.LESS_FIELDS_PRESENT_BUT_EQUAL;
                } else {
                    this.finalResult.result = RestWorkerStateDifferenceResult.EqualityResult.EQUAL;
                }
            }
            // The handler runs on the thread that did the calculation, which is a pool thread when
            // a thread pool is set.
            if (this.completion != null) {
                this.completion.completed(this.finalResult);
            }
        } catch (final Exception e) {
            RestWorkerStateDifferencer.LOGGER.severe(RestHelper.throwableStackToString(e));
            // Without a completion handler, the exception is kept and rethrown by getResult.
            this.finalResult.result = RestWorkerStateDifferenceResult.EqualityResult.NONE;
            if (this.completion != null) {
                this.completion.failed(e, this.finalResult);
            } else {
                this.exception = e;
            }
        }
    }

    private int getFieldCount(final JsonObject obj) {
        int count = 0;
        for (final Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (isFieldIgnored(entry.getKey())) {
                continue;
            }
            count++;
        }
        return count;
    }

    private boolean isFieldIgnored(final String fieldName) {
        // Explicit names are checked first. The RestWorkerState set covers generation,
        // lastUpdateMicros, selfLink and kind, so ignoreLastUpdateMicros only matters when that
        // set is off.
        if (this.config.fieldNamesToIgnore.contains(fieldName)) {
            return true;
        }

        if (!this.config.ignoreRestWorkerStateFields) {
            if (!this.config.ignoreLastUpdateMicros) {
                return false;
            } else {
                return fieldName.equals(RestWorkerState.FIELD_NAME_LAST_UPDATE_MICROS);
            }
        }

        return fieldName.equals(RestWorkerState.FIELD_NAME_GENERATION)
                || fieldName.equals(RestWorkerState.FIELD_NAME_LAST_UPDATE_MICROS)
                || fieldName.equals(RestWorkerState.FIELD_NAME_SELF_LINK)
                || fieldName.equals(RestWorkerState.FIELD_NAME_KIND);
    }

    private JsonWrapper createWrapper(final JsonElement jsonElement, final String parentCollectionPropertyName) {
        return new JsonWrapper(jsonElement, this.config.primaryKeysPerProperty.get(parentCollectionPropertyName));
    }

    private void calculateCollectionDifference(final String collectionPropertyName, final JsonArray aArray,
            final JsonArray bArray) {

        // Only the property named "items" in collection mode fills the flat lists. Every other
        // array goes to the per-property maps.
        final boolean isItemsCollection = this.config.isCollection && collectionPropertyName.equals(RestWorkerState.FIELD_NAME_ITEMS);

        // quick and nasty comparison of 2 collections
        final Map<Object, JsonWrapper> aMap = new HashMap<>();
        final Map<Object, JsonWrapper> bMap = new HashMap<>();
        for (final JsonElement e : aArray) {
            final JsonWrapper aWrapper = createWrapper(e, collectionPropertyName);
            // Elements with equal primary keys collapse to the last one in the array.
            aMap.put(aWrapper.getPrimaryKey(), aWrapper);
        }
        for (final JsonElement e : bArray) {
            final JsonWrapper bWrapper = createWrapper(e, collectionPropertyName);
            bMap.put(bWrapper.getPrimaryKey(), bWrapper);
        }

        // HashMap order, so the result collections do not follow array order.
        for (final JsonWrapper bWrapper : bMap.values()) {
            final JsonWrapper aWrapper = aMap.get(bWrapper.getPrimaryKey());
            if (aWrapper == null) {
                // local does not exist insert
                insertAddedItem(isItemsCollection, collectionPropertyName, bWrapper.getJsonElement());
                continue;
            }

            // local exists, compare
            boolean isEqual = false;

            // we are dealing with the 'items' collection in stateA and stateB,
            // so compare the items as RestWorkerState objects, ignoring the ignorable fields
            if (isItemsCollection) {
                // Runs a nested differencer synchronously, without a thread pool.
                isEqual = compareRestWorkerStates(aWrapper.getJsonElement(), bWrapper.getJsonElement());
            } else {
                // deep comparison of the JSON elements
                isEqual = aWrapper.getJsonElement().equals(bWrapper.getJsonElement());
            }
            if (!isEqual) {
                // non-equal. Add to return array
                insertChangedItem(isItemsCollection,
                        collectionPropertyName,
                        bWrapper.getJsonElement(),
                        aWrapper.getJsonElement());
            }
            // Matched keys are removed, so only keys missing from B remain in aMap.
            aMap.remove(aWrapper.getPrimaryKey());
        }

        // anything remaining in aMap is something deleted in bMap, from aMap
        for (final JsonWrapper aWrapper : aMap.values()) {
            insertDeletedItem(isItemsCollection,
                    collectionPropertyName,
                    aWrapper.getJsonElement());
        }
    }

    public void insertAddedItem(boolean isItemsCollection, String propertyName, JsonElement item) {
        if (isItemsCollection) {
            this.finalResult.itemsAdded.add(item);
        } else {
            // a property, but one that is a collection
            Map<String, Set<Object>> map = this.finalResult.perCollectionItemsAdded;
            addItemToMultiMap(propertyName, item, map);
        }
    }

    public void insertDeletedItem(boolean isItemsCollection, String propertyName, JsonElement item) {
        if (isItemsCollection) {
            this.finalResult.itemsDeleted.add(item);
        } else {
            // a property, but one that is a collection
            Map<String, Set<Object>> map = this.finalResult.perCollectionItemsDeleted;
            addItemToMultiMap(propertyName, item, map);
        }
    }

    public void insertChangedItem(boolean isItemsCollection, String propertyName, JsonElement item,JsonElement itemFrom) {
        if (isItemsCollection) {
            this.finalResult.itemsChanged.add(item);
            this.finalResult.itemsChangedFrom.add(itemFrom);
        } else {
            // a property, but one that is a collection
            Map<String, Set<Object>> map = this.finalResult.perCollectionItemsChanged;
            // Outside the "items" case only the new version is kept; the previous one is not
            // recorded.
            addItemToMultiMap(propertyName, item, map);
        }
    }

    void addItemToMultiMap(String propertyName, JsonElement item,
            Map<String, Set<Object>> map) {
        if (map == null) {
            map = new HashMap<String, Set<Object>>();
        }
        Set<Object> setForProperty = map.get(propertyName);
        if (setForProperty == null) {
            setForProperty = new HashSet<>();
            map.put(propertyName, setForProperty);
        }
        // JsonElement equality applies here, so identical items under the same property are stored
        // once.
        setForProperty.add(item);
    }

    /**
     * Used for determining whether two RestWorkerState instances are equal.
     * Runs a non-collection diff of the two elements with the same ignore settings
     * and primary keys as this differencer.
     *
     * @param first
     *            an RestWorkerState instance to compare
     * @param second
     *            an RestWorkerState instance to compare
     * @return
     *         true if the diff result is EQUAL, false otherwise.
     */
    private boolean compareRestWorkerStates(JsonElement first, JsonElement second) {
        // The nested run always uses non-collection mode and copies the field-ignore settings and
        // primary keys.
        RestWorkerStateDifferencerParams newConfig = new RestWorkerStateDifferencerParams();
        newConfig.isCollection = false;
        newConfig.ignoreRestWorkerStateFields = this.config.ignoreRestWorkerStateFields;
        newConfig.ignoreLastUpdateMicros = this.config.ignoreLastUpdateMicros;
        newConfig.primaryKeysPerProperty = this.config.primaryKeysPerProperty;
        // keep the caller's ignored field names
        newConfig.fieldNamesToIgnore = this.config.fieldNamesToIgnore;

        try {
            RestWorkerStateDifferenceResult diff = RestWorkerStateDifferencer.create()
                    .setParams(newConfig)
                    .setStateA(first)
                    .setStateB(second)
                    .start().getResult();
            // Any result other than EQUAL counts as changed, including more or fewer fields. An
            // exception also counts as changed.
            return (diff.result == RestWorkerStateDifferenceResult.EqualityResult.EQUAL);
        } catch (Exception exception) {
            LOGGER.warning(RestHelper.throwableStackToString(exception));
            return false;
        }
    }

    /**
     * Get the {@link JsonPropertyType} of the given Json element
     * @param element
     * @return the property type, NULL, OBJECT, ARRAY or PRIMITIVE
     */
    public static JsonPropertyType getJsonType(
            final JsonElement element) {
        // The element must not be null. Missing fields are filtered out before this is called.
        if (element.isJsonNull()) {
            return JsonPropertyType.NULL;
        } else if (element.isJsonArray()) {
            return JsonPropertyType.ARRAY;
        } else if (element.isJsonObject()) {
            return JsonPropertyType.OBJECT;
        } else {
            return JsonPropertyType.PRIMITIVE;
        }
    }
}
