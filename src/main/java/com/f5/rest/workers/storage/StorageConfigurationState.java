package com.f5.rest.workers.storage;

/**
 * Reply to a GET of shared/storage/configuration. The total fields come from the groomer table and
 * stay unset without one.
 */
public class StorageConfigurationState {
    /**
     * Number of keys whose current generation is not deleted
     */
    public long liveResourceCount;

    /**
     * Value bytes of the current generations of those keys
     */
    public long liveDataSize;

    /**
     * Number of documents in the store, all generations and deletion markers
     */
    public Integer totalResourceCount;

    /**
     * Size of all documents in the store
     */
    public Long totalDataSize;

    /**
     * The quota of the whole store
     */
    public Long totalQuota;

    /**
     * Bytes used by the files in the storage directory
     */
    public long diskUsageSize;
}
