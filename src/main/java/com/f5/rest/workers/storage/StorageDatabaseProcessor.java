package com.f5.rest.workers.storage;

/**
 * Receives every stored document in turn, for a backup, dump, analysis or mini-backup task
 */
public interface StorageDatabaseProcessor {

    /**
     * Process one stored document. The operation is completed or failed when done.
     * @param operation the document's key, generation, body, size and lock count
     */
    public void processItem(StorageOperation operation);

    /**
     * Finish after the last document, writing any result into the task item
     * @param taskItem the task being run
     * @throws Exception on error
     */
    public void close(StorageTaskItemState taskItem) throws Exception;
}
