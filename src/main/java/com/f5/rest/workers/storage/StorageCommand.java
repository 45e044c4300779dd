package com.f5.rest.workers.storage;

import com.f5.rest.common.RestWorkerState;

import java.util.List;

/**
 * Command object to StorageWorker's configuration endpoint.
 */
public class StorageCommand {

    /**
     * StorageConfigurationWorker.onPost matches the command field against these exactly, so the
     * match is case-sensitive.
     */
    public static final String BACKUP_COMMAND = "backup";
    public static final String DUMP_COMMAND = "dump";
    public static final String PRESERVE_COMMAND = "preserve";
    public static final String UNPRESERVE_COMMAND = "unpreserve";
    public static final String GET_LOCK_COUNTS_COMMAND = "get-lock-counts";
    public static final String ANALYZE_COMMAND = "analyze";
    public static final String MINIBACKUP_COMMAND = "minibackup";
    public static final String SET_COLLECTION_MAX_SIZE_COMMAND = "set-collection-max-size";
    public static final String SET_COMMIT_INTERVAL_COMMAND = "set-commit-interval";

    /**
     * Command for StorageWorker to execute (backup, dump, etc).
     */
    public String command;

    /**
     * Optional arg for path-oriented commands.
     */
    public String path;

    /**
     * Optional arg for preserve, unpreserve and get-lock-counts.
     */
    public List<StorageItemState> references;

    /**
     * Result of get-lock-counts.
     */
    public List<ResourceLockCountState> lockCountReferences;

    /**
     * Optional arg for backup.
     */
    public Boolean doCompress;

    /**
     * Optional arg for set-collection-max-size
     */
    public Long maxSize;

    /**
     * Optional arg for set-commit-interval
     */
    public Integer intervalSeconds;

    /**
     * One entry of the get-lock-counts result: the referenced item's fields cloned, plus its
     * current lock count.
     */
    public static class ResourceLockCountState extends RestWorkerState {

        public Integer lockCount;
    }
}
