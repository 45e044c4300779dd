/*
 * A checked exception for a missing key. It can also say whether the key was deleted, and at which
 * generation, so callers can tell a deleted key from one never stored.
 */
package com.f5.rest.workers.storage;

/**
 * Thrown when a storage key, or the requested generation of it, is not stored. For a deleted key,
 * isDeleted is set and generation holds the deletion marker's generation.
 */
public class KeyNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public boolean isDeleted;
    public long generation;

    /**
     * Leaves isDeleted false and generation 0, the defaults for a key that was never stored.
     */
    public KeyNotFoundException(String storageKey) {
        super("key not found: " + storageKey);
    }

    /**
     * The fields are public and set after super, so callers read them straight from the caught
     * exception.
     */
    public KeyNotFoundException(String storageKey, boolean isDeleted, long generation) {
        super(String.format("key not found: %s (deleted=%s, generation=%s)", storageKey,
                isDeleted, generation));
        this.isDeleted = isDeleted;
        this.generation = generation;
    }
}
