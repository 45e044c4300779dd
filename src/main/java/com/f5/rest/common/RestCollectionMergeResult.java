package com.f5.rest.common;

/**
 * Holds the client, storage and merged states of a collection item.
 */
public class RestCollectionMergeResult<T extends RestWorkerState> {
    public T clientState;
    public T storageState;
    public T mergedState;

    /**
     * These strings equal the names of the three fields above. Keep them in step when renaming.
     */
    public static final String FIELD_NAME_CLIENT_STATE = "clientState";
    public static final String FIELD_NAME_STORAGE_STATE = "storageState";
    public static final String FIELD_NAME_MERGED_STATE = "mergedState";
}
