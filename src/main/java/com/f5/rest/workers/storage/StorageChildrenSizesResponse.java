/*
 * Lists child keys with the generation and value size of each; items keeps the order the reply was
 * given.
 */
package com.f5.rest.workers.storage;

import java.util.List;

/**
 * Reply to a children=sizes storage query: each child key with its current generation and the
 * size of its value.
 */
public class StorageChildrenSizesResponse {

    /**
     * One child of the queried key
     */
    public static class StorageItemInfo {
        /**
         * The child's full storage key.
         */
        public String storageKey;
        public long generation;
        /**
         * The length of the stored value.
         */
        public long size;
    }

    public List<StorageItemInfo> items;
}
