/*
 * A checked exception, so callers must declare or catch it; its message names the collection key
 * and the size in bytes.
 */
package com.f5.rest.workers.storage;

/**
 * Thrown when a post goes to a collection whose live data already exceeds its maximum size.
 */
public class CollectionTooLargeException extends Exception {
    private static final long serialVersionUID = 1L;

    public CollectionTooLargeException(String collectionKey, long collectionSize) {
        super(String.format("collection too large: %s size %s bytes", collectionKey,
                collectionSize));
    }
}
