/*
 * Serves storage statistics on GET and administrative commands on POST for the StorageWorker
 * passed in at construction, reading and changing that worker's shared fields (generation map,
 * groomer table, storage processor, collection size map). A GET sums file sizes in the storage
 * directory inside a task scheduled with zero delay, then fills a StorageConfigurationState from
 * the storage worker's counters. A POST parses a StorageCommand and dispatches on its command
 * string. Backup-style commands are forwarded to the local task endpoint. Preserve, unpreserve and
 * lock-count commands send one lock-count operation per usable reference and join the callbacks
 * through an AtomicInteger before completing the request once.
 */
package com.f5.rest.workers.storage;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.task.TaskCompletion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Storage configuration worker.
 */
public class StorageConfigurationWorker extends RestWorker {

    /**
     * Storage worker this class reads statistics from and reconfigures; its processor and maps are
     * used directly rather than through requests.
     */
    private StorageWorker storageWorker;

    /**
     * Construct StorageConfigurationWorker.
     *
     * @param storageWorker The StorageWorker being configured
     */
    public StorageConfigurationWorker(StorageWorker storageWorker) {
        this.storageWorker = storageWorker;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // The logger is created here because setCollectionMaxSize later writes through
        // getLogger().
        super.createLogger();
        super.setHelper(true);
        super.onStart(server);
    }

    @Override
    public void onGet(final RestOperation getRequest) {
        // The directory scan runs in a task scheduled with zero delay instead of inline in onGet,
        // and that task completes the request.
        this.scheduleTaskOnce(new Runnable() {
            public void run() {
                // Get the total disk utilization
                long diskUsageSize = 0;
                // Only direct entries of the storage directory are summed, without descending into
                // subdirectories; a null directory or a null listing leaves the total at 0.
                // Example: files of 100 and 250 bytes report 350.
                String directory = WellKnownPorts.getStorageDirectory();
                if (directory != null) {
                    File[] files = new File(directory).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            diskUsageSize += file.length();
                        }
                    }
                }
                completeGet(getRequest, diskUsageSize);
            }
        }, 0);
    }

    private void completeGet(RestOperation getRequest, long diskUsageSize) {
        // Construct storage configuration state
        StorageConfigurationState config = new StorageConfigurationState();
        // Live counts always come from the generation map; total counts and quota are filled only
        // when a groomer table and its storage row exist, and are otherwise left unset.
        config.liveResourceCount = this.storageWorker.currentGenerationMap.size();
        config.liveDataSize = this.storageWorker.currentGenerationMap.getTotalLiveData();
        if (this.storageWorker.groomerTable != null) {
            config.totalResourceCount = this.storageWorker.groomerTable.getResourceCount();
            GroomerRow groomerRow = this.storageWorker.groomerTable.getStorageGroomerRow();
            if (groomerRow != null) {
                config.totalDataSize = groomerRow.currentSize.get();
                config.totalQuota = groomerRow.hiWater;
            }
        }
        config.diskUsageSize = diskUsageSize;

        // Send response
        getRequest.setBody(config);
        getRequest.complete();
    }

    @Override
    protected void onPost(RestOperation request) {
        StorageCommand command = request.getTypedBody(StorageCommand.class);
        // A body that does not parse as a StorageCommand fails before any dispatch.
        if (command == null) {
            request.fail(new IllegalArgumentException("body"));
            return;
        }

        if (command.command == null) {
            request.fail(new IllegalArgumentException("command"));
            return;
        }

        // All four commands share one path; the original body, including its command string, is
        // forwarded so the task endpoint can tell them apart.
        if (command.command.equals(StorageCommand.BACKUP_COMMAND)
                || command.command.equals(StorageCommand.DUMP_COMMAND)
                || command.command.equals(StorageCommand.ANALYZE_COMMAND)
                || command.command.equals(StorageCommand.MINIBACKUP_COMMAND)) {
            this.doBackup(command, request);
        } else if (command.command.equals(StorageCommand.PRESERVE_COMMAND)
                || command.command.equals(StorageCommand.UNPRESERVE_COMMAND)) {
            this.doPreserve(command, request);
        } else if (command.command.equals(StorageCommand.GET_LOCK_COUNTS_COMMAND)) {
            this.doGetLockCounts(command, request);
        } else if (command.command.equals(StorageCommand.SET_COLLECTION_MAX_SIZE_COMMAND)) {
            this.setCollectionMaxSize(command, request);
        } else if (command.command.equals(StorageCommand.SET_COMMIT_INTERVAL_COMMAND)) {
            this.doSetCommitInterval(command, request);
        } else {
            request.fail(new IllegalArgumentException("invalid command: " + command.command));
        }
    }

    private void doBackup(StorageCommand command, final RestOperation incomingRequest) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            public void completed(RestOperation taskRequest) {
                // The incoming body is parsed again to get a fresh command object, which is echoed
                // back with only the path reported by the finished task added.
                StorageCommand command = incomingRequest.getTypedBody(
                        StorageCommand.class);
                StorageTaskItemState taskItem = taskRequest.getTypedBody(
                        StorageTaskItemState.class);
                command.path = taskItem.path;
                incomingRequest.setBody(command);
                incomingRequest.complete();
            }
            public void failed(Exception exception, RestOperation taskRequest) {
                incomingRequest.fail(exception);
            }
        };

        // The request body is forwarded unchanged as a string, and the completion is wrapped in a
        // TaskCompletion bound to this server and logger.
        RestOperation request = RestOperation.create()
                .setUri(this.makeLocalUri("shared/storage/tasks"))
                .setBody(incomingRequest.getBodyAsString())
                .setCompletion(new TaskCompletion(this.getServer(), this.getLogger(), completion));
        this.sendPost(request);
    }

    private void doPreserve(StorageCommand command, RestOperation request) {
        //
        // This method handles both "preserve" and "unpreserve" commands.
        //
        int lockDelta = (command.command.equals(StorageCommand.UNPRESERVE_COMMAND)) ? -1 : 1;

        if (command.references == null) {
            request.fail(new IllegalArgumentException("references"));
            return;
        }

        final List<StorageItemState> outputList =
                Collections.synchronizedList(new ArrayList<StorageItemState>());

        // The counter starts at 1 as a guard held by this loop, and each sent operation adds one.
        // The final call after the loop drops the guard, so the response is built only after the
        // loop ends and every callback has run. Example: three usable references raise it to 4,
        // and three callbacks plus the final call bring it to 0; with none, the final call
        // completes at once with an empty list.
        final AtomicInteger operationCount = new AtomicInteger(1);
        for (StorageItemState item : command.references) {
            // References that are null, lack a selfLink, have a non-positive generation or yield
            // no storage key are skipped silently and do not appear in the response.
            if (item == null || item.selfLink == null || item.generation <= 0) {
                continue;
            }
            String storageKey = StorageWorker.extractStorageKey(item.selfLink.toString());
            if (storageKey == null) {
                continue;
            }

            // Create callback
            final StorageItemState finalItem = item;
            final RestOperation finalRequest = request;
            operationCount.incrementAndGet();
            StorageRequestCompletion completion = new StorageRequestCompletion() {
                public void completed(StorageOperation operation) {
                    outputList.add(finalItem);
                    StorageConfigurationWorker.this.completePreserveRequest(
                            operationCount, finalRequest, outputList);
                }
                // A failed operation still counts toward completion but its item is not added, so
                // the response lists only references whose lock change succeeded.
                public void failed(Exception exception, StorageOperation operation) {
                    StorageConfigurationWorker.this.completePreserveRequest(
                            operationCount, finalRequest, outputList);
                }
            };

            // Send request to storage
            StorageOperation operation = StorageOperation.create()
                    .setKey(storageKey, item.generation)
                    .setLockCount(lockDelta)
                    .setCompletion(completion);
            this.storageWorker.storageProcessor.sendLockCount(operation);
        }

        // Complete request
        this.completePreserveRequest(operationCount, request, outputList);
    }

    private void completePreserveRequest(AtomicInteger operationCount, RestOperation request,
            List<StorageItemState> outputList) {
        // Only the call that takes the counter to 0 builds the response, so the request completes
        // exactly once.
        if (operationCount.decrementAndGet() > 0) {
            return;
        }

        // Set response and complete request
        StorageCommand command = request.getTypedBody(StorageCommand.class);
        command.references = outputList;
        request.setBody(command);
        request.complete();
    }

    private void doGetLockCounts(StorageCommand command, RestOperation request) {
        if (command.references == null) {
            request.fail(new IllegalArgumentException("references"));
            return;
        }

        final List<StorageCommand.ResourceLockCountState> outputList =
                Collections.synchronizedList(new ArrayList<StorageCommand.ResourceLockCountState>());

        // Same guard-counter join as doPreserve: starts at 1, one increment per sent operation,
        // final decrement after the loop.
        final AtomicInteger operationCount = new AtomicInteger(1);
        for (StorageItemState item : command.references) {
            if (item == null || item.selfLink == null || item.generation <= 0) {
                continue;
            }
            String storageKey = StorageWorker.extractStorageKey(item.selfLink.toString());
            if (storageKey == null) {
                continue;
            }

            // Create callback
            final StorageCommand.ResourceLockCountState lockCountItem =
                    (StorageCommand.ResourceLockCountState) RestHelper.clone(item,
                            StorageCommand.ResourceLockCountState.class);
            final RestOperation finalRequest = request;
            operationCount.incrementAndGet();
            StorageRequestCompletion completion = new StorageRequestCompletion() {
                public void completed(StorageOperation operation) {
                    lockCountItem.lockCount = operation.getLockCount();
                    outputList.add(lockCountItem);
                    StorageConfigurationWorker.this.completeLockCountRequest(
                            operationCount, finalRequest, outputList);
                }
                public void failed(Exception exception, StorageOperation operation) {
                    StorageConfigurationWorker.this.completeLockCountRequest(
                            operationCount, finalRequest, outputList);
                }
            };

            // Send request to storage
            StorageOperation operation = StorageOperation.create()
                    .setKey(storageKey, item.generation)
                    .setLockCount(0)
                    .setCompletion(completion);
            // Sent with a lock delta of 0; the count reported back on the completed operation is
            // copied into the result entry.
            this.storageWorker.storageProcessor.sendLockCount(operation);
        }

        // Complete request
        this.completeLockCountRequest(operationCount, request, outputList);
    }

    private void completeLockCountRequest(AtomicInteger operationCount, RestOperation request,
            List<StorageCommand.ResourceLockCountState> outputList) {
        if (operationCount.decrementAndGet() > 0) {
            return;
        }

        // Set response and complete request
        StorageCommand command = request.getTypedBody(StorageCommand.class);
        // The input references are cleared so the response carries results only in
        // lockCountReferences.
        command.references = null;
        command.lockCountReferences = outputList;
        request.setBody(command);
        request.complete();
    }

    private void setCollectionMaxSize(StorageCommand command, RestOperation request) {
        // Validate collection path
        String path = command.path;
        if (path == null) {
            request.fail(new IllegalArgumentException("path not specified"));
            return;
        }
        // A single leading slash is stripped so "/a/b" and "a/b" share one map key; a path of just
        // "/" becomes empty and is rejected.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.isEmpty()) {
            request.fail(new IllegalArgumentException("path invalid"));
            return;
        }

        // Validate maximum collection size
        if (command.maxSize == null || command.maxSize < 0) {
            // A missing or negative maxSize is rejected with the same message; 0 is accepted and
            // stored.
            request.fail(new IllegalArgumentException("maxSize not specified"));
            return;
        }

        // Configure the maximum collection size in the provided storage worker
        this.getLogger().fineFmt("set-collection-max-size: %s %s", path, command.maxSize);
        // Stored in the storage worker's map under the normalized path, replacing any earlier
        // limit for that path.
        this.storageWorker.collectionMaxSizeMap.put(path, command.maxSize);
        request.complete();
    }

    private void doSetCommitInterval(StorageCommand command, RestOperation request)
    {
        if (command.intervalSeconds == null) {
            request.fail(new IllegalArgumentException("intervalSeconds not specified"));
            return;
        }

        int value = command.intervalSeconds;
        if (value <= 0) {
            request.fail(new IllegalArgumentException("intervalSeconds invalid"));
            return;
        }
        
        // If primary processor is multi-threaded, unwrap it
        StorageRequestProcessor processor = this.storageWorker.storageProcessor;
        // One level of thread-pool wrapping is removed so the type check below sees the processor
        // underneath.
        if (processor instanceof ThreadPoolStorageRequestProcessor) {
            processor = ((ThreadPoolStorageRequestProcessor) processor).processor;
        }
        
        // The following command is only supported for LuceneStorage back-end
        if (!(processor instanceof LuceneStorageRequestProcessor)) {
            // Any back-end other than the Lucene processor fails the request without changing
            // anything.
            request.fail(new Exception("storage back-end does not support this command"));
            return;
        }
        
        LuceneStorageRequestProcessor luceneStore =
                (LuceneStorageRequestProcessor) processor;
        // Seconds are converted to milliseconds, e.g. 30 becomes 30000.
        luceneStore.setCommitIntervalMillis(TimeUnit.SECONDS.toMillis(value));
        request.complete();
    }

}
