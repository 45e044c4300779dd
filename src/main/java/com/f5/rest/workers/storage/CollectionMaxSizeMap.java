/*
 * Holds an optional byte limit per collection key. get returns Long.MAX_VALUE where put has set
 * nothing, so a size compared against it never limits an unset collection.
 */
package com.f5.rest.workers.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maximum live data size per collection key, set through the set-collection-max-size command. A
 * collection without a setting is unlimited.
 */
public class CollectionMaxSizeMap {
    /**
     * ConcurrentHashMap lets get and put run from several threads without locking; it rejects null
     * values, so a put with a null maxSize throws NullPointerException.
     */
    private final Map<String, Long> maxSizes = new ConcurrentHashMap<String, Long>();

    /**
     * @param groomerTable the storage groomer table, may be null. Its quotas are enforced by
     *                     grooming old generations, not by refusing posts, so they set no limit
     *                     here.
     */
    public CollectionMaxSizeMap(GroomerTable groomerTable) {
    }

    /**
     * @param collectionKey the collection storage key
     * @return the maximum size in bytes, Long.MAX_VALUE if none is set
     */
    public long get(String collectionKey) {
        Long maxSize = this.maxSizes.get(collectionKey);
        return (maxSize == null) ? Long.MAX_VALUE : maxSize;
    }

    /**
     * @param collectionKey the collection storage key
     * @param maxSize       the maximum size in bytes
     */
    public void put(String collectionKey, Long maxSize) {
        this.maxSizes.put(collectionKey, maxSize);
    }
}
