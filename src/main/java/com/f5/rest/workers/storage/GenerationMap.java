/*
 * Keeps, for each storage key, only the newest generation and its size, and keeps the live totals
 * in step through one private method, account. Every change calls account first to take the old
 * entry away and then to add the new one. Deleted keys stay in the map under their negated
 * generation but add nothing to the totals. Collection sizes are grouped by
 * StorageUtils.getParentCollection of each key. Every public method is synchronized on the
 * instance, so the map and the totals always change together.
 */
package com.f5.rest.workers.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * In-memory map of each storage key to its newest generation and the size of that generation's
 * value. A deleted key keeps its deletion marker's generation negated, with size 0. Live totals,
 * overall and per parent collection, are kept in step with every change.
 */
public class GenerationMap {

    /**
     * The newest generation of a key, negative if deleted, and its value size
     */
    public static class ResourceInfo {
        /**
         * Negative for a deletion marker; its absolute value is the generation number.
         */
        public final long generation;
        /**
         * Always 0 for a deleted entry.
         */
        public final int size;

        ResourceInfo(long generation, int size) {
            this.generation = generation;
            this.size = size;
        }

        boolean isDeleted() {
            return this.generation < 0;
        }
    }

    // sorted so that the children of a key are found by a range scan
    private final TreeMap<String, ResourceInfo> map = new TreeMap<String, ResourceInfo>();

    // live value bytes per collection key, as given by StorageUtils.getParentCollection
    private final Map<String, Long> collectionSizes = new HashMap<String, Long>();

    /**
     * The count and bytes of live keys, changed only through account; deleted entries and unknown
     * keys count for nothing.
     */
    private int liveCount;
    private long totalLiveData;

    /**
     * @param storageKey the storage key
     * @return the current generation, negative for a deleted key, or null if unknown
     */
    public synchronized Long get(String storageKey) {
        ResourceInfo info = this.map.get(storageKey);
        return (info == null) ? null : info.generation;
    }

    /**
     * @param storageKey the storage key
     * @return the current generation and size, or null if unknown
     */
    public synchronized ResourceInfo getInfo(String storageKey) {
        return this.map.get(storageKey);
    }

    /**
     * Record a stored generation. It replaces the current entry unless that one is newer.
     * @param storageKey the storage key
     * @param generation the generation, positive
     * @param size the value size in bytes
     * @param isDeleted true for a deletion marker
     */
    public synchronized void addGeneration(String storageKey, long generation, int size,
            boolean isDeleted) {
        ResourceInfo current = this.map.get(storageKey);
        // Generations are compared by absolute value because a deleted entry holds its number
        // negated: with -7 stored, adding 5 is ignored, while adding 7 or 8 replaces it, so an
        // equal generation always overwrites.
        if (current != null && Math.abs(current.generation) > generation) {
            return;
        }
        ResourceInfo info = isDeleted ? new ResourceInfo(-generation, 0)
                : new ResourceInfo(generation, size);
        this.map.put(storageKey, info);
        // The old entry leaves the totals before the new one joins them; account skips null and
        // deleted entries, so a deletion takes the key's bytes out and a revival puts them back.
        account(storageKey, current, -1);
        account(storageKey, info, 1);
    }

    /**
     * Remove the key if its current entry is the given generation.
     * @param storageKey the storage key
     * @param generation the generation, positive
     * @param isDeleted true if the generation is a deletion marker
     */
    public synchronized void removeGeneration(String storageKey, long generation,
            boolean isDeleted) {
        ResourceInfo current = this.map.get(storageKey);
        // Both the sign and the number must match, so removing live generation 7 leaves a deletion
        // marker of -7 in place.
        long expected = isDeleted ? -generation : generation;
        if (current != null && current.generation == expected) {
            remove(storageKey);
        }
    }

    /**
     * Remove the key whatever its generation.
     * @param storageKey the storage key
     */
    public synchronized void remove(String storageKey) {
        ResourceInfo current = this.map.remove(storageKey);
        // An unknown key gives null here, which account ignores.
        account(storageKey, current, -1);
    }

    /**
     * List the direct children of a key, "a/b" for "a", in key order.
     * @param storageKey the parent key
     * @param includeDeleted true to list deleted children too, with negative generations
     * @return a new list that the caller may change
     */
    public synchronized List<StorageChildrenSizesResponse.StorageItemInfo> getChildren(
            String storageKey, boolean includeDeleted) {
        List<StorageChildrenSizesResponse.StorageItemInfo> children =
                new ArrayList<StorageChildrenSizesResponse.StorageItemInfo>();
        // The trailing "/" keeps "ab/c" out of the children of "a".
        String prefix = storageKey + "/";
        int prefixLength = prefix.length();
        // Keys that share the prefix are contiguous in sorted order, so the scan starts at the
        // prefix and stops at the first key without it.
        for (Map.Entry<String, ResourceInfo> entry : this.map.tailMap(prefix, true).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                break;
            }
            // Skips the key equal to the prefix itself, "a/", and grandchildren such as "a/b/c",
            // which contain a further '/'.
            if (key.length() == prefixLength || key.indexOf('/', prefixLength) >= 0) {
                // not a direct child
                continue;
            }
            ResourceInfo info = entry.getValue();
            if (info.isDeleted() && !includeDeleted) {
                continue;
            }
            StorageChildrenSizesResponse.StorageItemInfo item =
                    new StorageChildrenSizesResponse.StorageItemInfo();
            item.storageKey = key;
            // When deleted children are included, they report their negated generation and a size
            // of 0.
            item.generation = info.generation;
            item.size = info.size;
            children.add(item);
        }
        return children;
    }

    /**
     * @param collectionKey a collection key, as given by StorageUtils.getParentCollection
     * @return the value bytes of the live keys in the collection
     */
    public synchronized long getCollectionSize(String collectionKey) {
        Long size = this.collectionSizes.get(collectionKey);
        return (size == null) ? 0L : size;
    }

    /**
     * @return the number of live keys
     */
    public synchronized int size() {
        return this.liveCount;
    }

    /**
     * @return the value bytes of all live keys
     */
    public synchronized long getTotalLiveData() {
        return this.totalLiveData;
    }

    /**
     * @return a sorted copy of the map from key to current generation, negative for deleted keys
     */
    public synchronized Map<String, Long> cloneMap() {
        // Only generations are copied; sizes are left out.
        Map<String, Long> clone = new TreeMap<String, Long>();
        for (Map.Entry<String, ResourceInfo> entry : this.map.entrySet()) {
            clone.put(entry.getKey(), entry.getValue().generation);
        }
        return clone;
    }

    /**
     * Add (sign 1) or take away (sign -1) a live entry from the totals.
     */
    private void account(String storageKey, ResourceInfo info, int sign) {
        if (info == null || info.isDeleted()) {
            return;
        }
        this.liveCount += sign;
        // The cast makes the product a long, so large sizes add up without int overflow.
        this.totalLiveData += sign * (long) info.size;

        String collectionKey = StorageUtils.getParentCollection(storageKey);
        Long size = this.collectionSizes.get(collectionKey);
        long newSize = ((size == null) ? 0L : size) + sign * (long) info.size;
        // A collection whose live bytes fall to 0 is dropped from the map, and getCollectionSize
        // still reads it as 0.
        if (newSize == 0L) {
            this.collectionSizes.remove(collectionKey);
        }
        else {
            this.collectionSizes.put(collectionKey, newSize);
        }
    }
}
