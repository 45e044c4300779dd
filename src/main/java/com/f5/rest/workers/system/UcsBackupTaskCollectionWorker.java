/*
 * Serves the backup task collection. A GET naming one item goes straight to the base collection
 * worker. A GET for the whole collection nests a completion that adds the last restore time and
 * log lines to the body before the request completes. Both values come from one output file in the
 * backup directory: its modification time and its UTF-8 lines.
 */
package com.f5.rest.workers.system;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.workers.task.TaskCollectionWorker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

/**
 * UCS Backup collection worker implementation to perform backup tasks.
 */
public class UcsBackupTaskCollectionWorker
    extends TaskCollectionWorker<UcsBackupTaskItemState,
            UcsBackupTaskCollectionState, UcsBackupTaskWorker> {

    /**
     * The same output file the task worker deletes before each task, so its timestamp and contents
     * reflect the most recent task.
     */
    private static String UCS_BACKUP_FILENAME = "/var/local/ucs/__configsync__.out";

    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("tm/", "shared/", "sys",
                                                 "backup");


    /**
     * Constructor for UcsBackupTaskCollectionWorker.
     */
    public UcsBackupTaskCollectionWorker () {
        super(UcsBackupTaskItemState.class,
                UcsBackupTaskCollectionState.class,
                UcsBackupTaskWorker.class);

        setReplicated(false);
    }

    @Override
    public void onGet(RestOperation get) {
        String id = getItemIdFromRequest(get);
        if (id != null) {
            super.onGet(get);
            return;
        }
        // Receives the collection produced by the base worker, adds restore info to it, and
        // completes the original get with the result.
        RestRequestCompletion restoreCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                get.fail(ex);
            }
            @Override
            public void completed(RestOperation operation) {
                UcsBackupTaskCollectionState collection = operation
                                                            .getTypedBody(
                                                            UcsBackupTaskCollectionState.class);
                // If the file cannot be read, the exception is dropped and the collection is still
                // returned. A missing file makes lastModified return 0, so lastRestoreDateTime is
                // already set to the epoch before readAllLines throws.
                try {
                    collection = addLastRestoreInfo(collection);
                } catch (Exception e) {

                }
                get.setBody(collection);
                get.complete();
            }
        };
        // Nested before super.onGet runs so the base worker's result passes through
        // restoreCompletion before the request completes.
        get.nestCompletion(restoreCompletion);
        super.onGet(get);
    }

    private UcsBackupTaskCollectionState addLastRestoreInfo(
                            UcsBackupTaskCollectionState collection) throws IOException {
        File file = new File(UCS_BACKUP_FILENAME);
        collection.lastRestoreDateTime = new Date(file.lastModified());
        collection.lastRestoreLog = Files.readAllLines(Paths.get(UCS_BACKUP_FILENAME),
                                                       StandardCharsets.UTF_8);
        return collection;
    }
}
