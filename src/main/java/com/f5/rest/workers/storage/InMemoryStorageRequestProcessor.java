package com.f5.rest.workers.storage;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Simple in-memory implementation of a storage request processor. Nothing is
 * persisted to disk.
 */
public class InMemoryStorageRequestProcessor implements StorageRequestProcessor {

    /**
     * Database of stored values; ConcurrentSkipListMap supports concurrent readers and writers
     * and keeps keys and their generations in sorted order.
     */
    private ConcurrentNavigableMap<PrimaryKey, byte[]> database =
            new ConcurrentSkipListMap<PrimaryKey, byte[]>();

    /**
     * Called after generation map is loaded.
     *
     * @param generationMap Generation map
     */
    @Override
    public void initialize(GenerationMap generationMap) {
    }

    /**
     * Make sure storage key is valid
     *
     * @param key   Key to test
     * @return True if valid
     */
    private static boolean validateKey(String key) {
        // Null and empty keys are rejected.
        return ((key == null || key.isEmpty()) ? false : true);
    }

    /**
     * Asynchronously retrieve a resource.
     *
     * See com.f5.rest.workers.storage.StorageOperation; includes key {String} including generation; body
     * completion
     *
     * @param op        Operation to process, with a set call-back
     */
    @Override
    public void sendGet(StorageOperation op) {

        String key = op.getKey();
        long generation = op.getGeneration();
        if (validateKey(key) == false) {
            op.fail(new IllegalArgumentException("invalid key: " + key));
            return;
        }

        // Exact lookup on key and generation; other generations of the key are not consulted.
        byte[] body = database.get(new PrimaryKey(key, generation));

        // Complain if not found or item is tombstoned
        if (body == null || body.length == 0) {
            op.fail(new KeyNotFoundException(key));
            return;
        }

        // Success -- return body and call completion
        op.setBody(body);
        op.complete();
    }

    /**
     * Asynchronously write a resource. See com.f5.rest.workers.storage.StorageOperation; includes
     * key {String} including generation; body completion
     *
     * @param op         Operation to process, with a set call-back
     * @param checkForConflict  Fail if the key and generation already exist
     */
    @Override
    public void sendSet(StorageOperation op, boolean checkForConflict) {
        String key = op.getKey();
        long generation = op.getGeneration();
        if (validateKey(key) == false) {
            op.fail(new IllegalArgumentException("invalid key: " + key));
            return;
        }
        PrimaryKey primaryKey = new PrimaryKey(key, generation);

        // The operation may have no body if aborting. If there is a body, write
        // it.
        byte[] body = op.getBody();
        if (body == null) {
            // An empty body is the tombstone marker: sendGet reports it as not found and iterate
            // passes no body for it.
            body = new byte[0];
        }

        if (checkForConflict) {
            // Attempt to atomically map key to our body - this only succeeds
            // if there is not already a mapping for it. It returns the current
            // mapping if one exists. If there is a mismatch, fail the update.
            byte[] oldBody = database.putIfAbsent(primaryKey, body);
            if (oldBody != null) {
                // An existing tombstone at this generation also counts as a conflict.
                op.fail(new KeyGenerationConflictException(key, generation));
                return;
            }
        } else {
            // Put record without conflict checking
            database.put(primaryKey, body);
        }

        // Update succeeded - call delegate.
        op.complete();
    }

    /**
     * Asynchronously delete a resource. See com.f5.rest.workers.storage.StorageOperation; includes
     * key {String} including generation; body completion
     *
     * @param op         Operation to process, with a set call-back
     */
    @Override
    public void sendDelete(StorageOperation op) {
        String key = op.getKey();
        long generation = op.getGeneration();
        if (validateKey(key) == false) {
            op.fail(new IllegalArgumentException("invalid key: " + key));
            return;
        }
        PrimaryKey primaryKey = new PrimaryKey(key, generation);

        // With a positive generation, delete only that generation
        if (generation > 0) {
            database.remove(primaryKey);
        } else {
            // iterate through map deleting all generational keys
            Iterator<Map.Entry<PrimaryKey, byte[]>> iterator =
                    database.tailMap(primaryKey).entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<PrimaryKey, byte[]> entry = iterator.next();
                primaryKey = entry.getKey();

                // Check if iterator reached end of key
                if (key.equals(primaryKey.key) == false) {
                    break;
                }
                // Removing through the view removes the entry from the map.
                iterator.remove();
            }
        }

        op.complete();
    }

    /**
     * Release resources
     */
    @Override
    public void close() {
    }

    /**
     * @param storageKey Key (or key prefix) to iterate from
     * @param isPrefix True to match all keys starting with storageKey, false for an exact match
     * @param completion Callback invoked for each item and once more with a null key at the end
     */
    @Override
    public void iterate(String storageKey, boolean isPrefix,
                        StorageRequestCompletion completion) {
        // Create an empty operation that we will use to return values via the
        // callback.
        StorageOperation op = StorageOperation.create().setCompletion(completion);

        // storageKey must be non-null.
        int lengthOfStartKey = storageKey.length();
        
        // Generation 0 positions the scan at the start key.
        PrimaryKey primaryKey = new PrimaryKey(storageKey, 0);
        // Iterate through all keys using the tail-map API, breaking when we
        // exit the key's corresponding field
        Iterator<Map.Entry<PrimaryKey, byte[]>> iterator =
                database.tailMap(primaryKey).entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<PrimaryKey, byte[]> entry = iterator.next();
            primaryKey = entry.getKey();

            // For prefix match, break when the key no longer starts with the prefix.
            // For strict match, break when the key differs.
            int lengthOfMapPrimaryKey = primaryKey.key.length(); 
            // With prefix "a/b", keys "a/b" and "a/bc" match and the scan stops at "a/c". For an
            // exact match, it stops at the first different key.
            if (isPrefix ? (lengthOfMapPrimaryKey < lengthOfStartKey
            	|| !storageKey.equals(primaryKey.key.substring(0,lengthOfStartKey))) : 
            	!storageKey.equals(primaryKey.key)) {
                break;
            }

            byte[] body = entry.getValue();
            op.setKey(primaryKey.key, primaryKey.generation);
            // A tombstone is reported with no body, not the previous entry's
            op.setBody(body.length > 0 ? body : null);
            op.setDocumentSize(body.length);

            op.complete();
        }

        // Complete with a null key to signal the end of the iteration
        op.setKey(null, 0);
        op.complete();
    }

    /**
     * Retrieve only expired resources.
     *
     * @param op Operation to process, with a set callback
     */
    @Override
    public void sendFindExpired(StorageOperation op) {
        // Not implemented
        op.complete();
    }
    
    /**
     * Emit lock counts; not supported by the in-memory store.
     *
     * @param op Operation to process, with a set callback
     */
    @Override
	public void sendLockCount(StorageOperation op) {
	    // Not implemented
    	op.fail(new Exception("In-memory storage locking not implemented. Use Lucene storage processor."));
	}
}
