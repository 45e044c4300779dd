package com.f5.rest.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of RestWorkerStateDifferencer. The list and map fields are filled only for arrays that
 * both states have under the same property name.
 */
public class RestWorkerStateDifferenceResult extends RestWorkerState {

    /**
     * Outcome of comparing two states.
     */
    public enum EqualityResult {
        /**
         * no diff result is available (not calculated or the calculation failed)
         */
        NONE,

        /**
         * if both sets of common fields are equal, and neither side has any other fields
         */
        EQUAL,

        /**
         * if the common fields are not equal, or each side has fields not present in the other
         */
        NOT_EQUAL,

        /**
         * if the set of common fields are equal, but the second state has fewer fields than
         * the first one
         */
        LESS_FIELDS_PRESENT_BUT_EQUAL,

        /**
         * if the set of common fields are equal, but the second state has more fields than
         * the first one
         */
        MORE_FIELDS_PRESENT_BUT_EQUAL
    }

    /**
     * These match the JSON names of the fields below.
     */
    public static final String FIELD_NAME_RESULT        = "result";
    public static final String FIELD_NAME_ITEMS_ADDED   = "itemsAdded";
    public static final String FIELD_NAME_ITEMS_DELETED = "itemsDeleted";
    public static final String FIELD_NAME_ITEMS_CHANGED = "itemsChanged";

    /**
     * Stays NONE until a comparison finishes, and returns to NONE if it fails.
     */
    public EqualityResult      result                   = EqualityResult.NONE;

    public RestReference       firstResourceReference;

    public RestReference       secondResourceReference;

    /**
     * Filled only for the "items" property when the differencer runs in collection mode.
     */
    public List<Object>        itemsAdded;

    /**
     * Used when not in collection mode, when diffing collection data
     */
    public Map<String, Set<Object>> perCollectionItemsAdded;

    public List<Object>        itemsDeleted;

    /**
     * Used when not in collection mode, when diffing collection data
     */
    public Map<String, Set<Object>> perCollectionItemsDeleted;

    /**
     * Matches itemsChangedFrom by index: entry i here is the new version of entry i there.
     */
    public List<Object>        itemsChanged;

    /**
     * (collection) previous versions, from the first state, of the items in itemsChanged
     */
    public List<Object>        itemsChangedFrom;

    /**
     * Used when not in collection mode, when diffing collection data
     */
    public Map<String, Set<Object>> perCollectionItemsChanged;

    public Set<Object>         failures;
}
