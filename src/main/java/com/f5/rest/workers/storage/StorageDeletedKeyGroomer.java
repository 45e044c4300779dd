package com.f5.rest.workers.storage;

import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestRequestMultiCompletion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class for "groomer" process that permanently deletes resources that have been
 * marked as DELETED, unless a live entry for the same key still exists.
 */
public class StorageDeletedKeyGroomer {

    /**
     * A deletion marker found during iteration. It keeps what the delete request and the
     * generation map update need.
     */
    private static class StorageItem {
        String storageKey;
        long generation;
        long documentSize;

        StorageItem(String storageKey, long generation, long documentSize) {
            this.storageKey = storageKey;
            this.generation = generation;
            this.documentSize = documentSize;
        }
    }

    private static final RestLogger LOGGER = new RestLogger(StorageDeletedKeyGroomer.class, "");

    private final StorageRequestProcessor storageProcessor;
    private final GenerationMap generationMap;
    /**
     * Keys that have at least one live entry. No deleted generation of such a key is removed.
     */
    private final Set<String> ungroomableKeys;
    private final List<StorageItem> deletedKeys;

    /**
     * Construct StorageDeletedKeyGroomer.
     * 
     * @param storageProcessor Storage back-end processor
     * @param generationMap Underlying GenerationMap in storage
     */
    public StorageDeletedKeyGroomer(StorageRequestProcessor storageProcessor,
            GenerationMap generationMap) {
        this.storageProcessor = storageProcessor;
        this.generationMap = generationMap;

        this.ungroomableKeys = new TreeSet<String>();
        this.deletedKeys = new ArrayList<StorageItem>();
    }

    /**
     * Execute grooming.
     * 
     * @param completionRunnable Runnable to execute when complete
     */
    public void groom(final Runnable completionRunnable) {
        LOGGER.fine("find deleted keys");

        // Create callback to handle each delete entry
        StorageRequestCompletion completion = new StorageRequestCompletion() {
            public void completed(StorageOperation operation) {
                String storageKey = operation.getKey();
                // A null key marks the end of iteration. Only then, with every entry classified,
                // is processKeys run.
                if (storageKey == null) {
                    // We're done
                    StorageDeletedKeyGroomer.this.processKeys(completionRunnable);
                    return;
                }

                // Add the key to the ungroomable or deleted list
                if (operation.getBody() != null) {
                    // This is a non-null entry, so it is ungroomable
                    StorageDeletedKeyGroomer.this.ungroomableKeys.add(storageKey);
                } else {
                    // This is a deleted entry
                    StorageDeletedKeyGroomer.this.deletedKeys.add(new StorageItem(storageKey,
                            operation.getGeneration(), operation.getDocumentSize()));
                }
            }
            // A failure only logs. processKeys and completionRunnable run only after the null-key
            // completion.
            public void failed(Exception exception, StorageOperation operation) {
                LOGGER.warningFmt("groomer iterator: %s", exception);
            }
        };

        // Iterate over all resources, both live and deleted
        this.storageProcessor.iterate("", true, completion);
    }

    private void processKeys(final Runnable completionRunnable) {
        LOGGER.fineFmt("found %s ungroomable keys and %s deletion markers",
                this.ungroomableKeys.size(), this.deletedKeys.size());

        // Create callback that will be called when all iterative processing is complete
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(1) {
            public void completedAll() {
                LOGGER.fine("done");
                if (completionRunnable != null) {
                    completionRunnable.run();
                }
            }
        };

        // Process each deleted key
        for (final StorageItem item : this.deletedKeys) {
            // If we find a key that is still being used, we can't delete it
            if (this.ungroomableKeys.contains(item.storageKey)) {
                LOGGER.fineFmt("skip %s %s", item.storageKey, item.generation);
                continue;
            }

            // Delete the resource
            LOGGER.fineFmt("delete %s %s", item.storageKey, item.generation);
            StorageRequestCompletion completion = new StorageRequestCompletion() {
                public void completed(StorageOperation operation) {
                    // Account for the deleted document in the generation map
                    generationMap.removeGeneration(item.storageKey, item.generation, true);
                    multiCompletion.completedPending();
                }
                public void failed(Exception exception, StorageOperation operation) {
                    LOGGER.warningFmt("groomer delete: %s", exception);
                    multiCompletion.failedPending(exception);
                }
            };

            // Send the delete
            multiCompletion.incrementPendingCount();
            StorageOperation operation = StorageOperation.create()
                    .setKey(item.storageKey, item.generation)
                    .setDocumentSize(item.documentSize)
                    .setCompletion(completion);
            this.storageProcessor.sendDelete(operation);
        }

        // Complete iteration
        multiCompletion.completedPending();
    }

}
