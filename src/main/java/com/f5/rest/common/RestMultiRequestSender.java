package com.f5.rest.common;

import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Parallelizes a large number of requests by batching work and tracking completion. To use it,
 * invoke add() zero or more times to add more requests and then invoke start.Optionally, call
 * completed and failed from your completion routine to prompt the sender to send the next batch of
 * requests.
 *
 */
public class RestMultiRequestSender {
    /**
     * Default number of items in one batch
     */
    public static final int UPDATE_BATCH_SIZE = 100;

    /**
     * Default timeout before an individual operation in batch expires
     */
    public static final int BATCH_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Backlog of requests
     */
    Queue<RestOperation> sendQueue;

    /**
     * Flag indicating if this instance was already started
     */
    boolean isStarted;

    /**
     * Completion routine for operations associated with all requests
     */
    RestRequestMultiCompletion multiCompletion;

    /**
     * Caller's completion handler, invoked when all items are done processing
     */
    CompletionHandler<Void> completedAllCompletion;


    /**
     * Logger for reporting unexpected failures
     */
    RestLogger logger;

    /**
     * Maximum number of simultaneous requests to send,. Note this is not thread count, I/O is all
     * async.
     */
    private int batchSize = UPDATE_BATCH_SIZE;

    /**
     * Time-out for a single request of this multi-request operation.
     */
    private long batchOperationTimeoutMillis = BATCH_TIMEOUT_MS;

    /**
     * When null, start sends each operation through RestRequestSender.sendRequest and sets its
     * referer to this class name; otherwise it sends them through this worker.
     */
    private final RestWorker worker;

    /**
     * Instruct send to wrap completion routine provided with this constructor inside the multi
     * request. If false (default), then the caller must invoke completed/failed explicitly.
     */
    private boolean useWrappedCompletion = false;

    /**
     * Create a RestMultiRequestSender with useWrappedCompletion==false, meaning caller will be
     * responsible to call completed/failed
     */
    public static RestMultiRequestSender create(
            CompletionHandler<Void> completedAllCompletion,
            RestLogger logger) {
        return new RestMultiRequestSender(completedAllCompletion, logger, UPDATE_BATCH_SIZE, null, false);
    }

    public static RestMultiRequestSender create(
            CompletionHandler<Void> completedAllCompletion,
            RestWorker worker) {
        // Calls worker.getLogger(), so a null worker throws NullPointerException here.
        return new RestMultiRequestSender(completedAllCompletion, worker.getLogger(), UPDATE_BATCH_SIZE, worker, false);
    }

    public static RestMultiRequestSender create(
            CompletionHandler<Void> completedAllCompletion,
            RestLogger logger,
            int batchSize) {
        return new RestMultiRequestSender(completedAllCompletion, logger, batchSize, null, false);
    }

    public static RestMultiRequestSender create(
            CompletionHandler<Void> completedAllCompletion,
            RestWorker worker,
            int batchSize) {
        return new RestMultiRequestSender(completedAllCompletion, worker.getLogger(), batchSize, worker, false);
    }

    public static RestMultiRequestSender create(
            CompletionHandler<Void> completedAllCompletion,
            RestLogger logger,
            int batchSize,
            boolean useWrappedCompletion) {
        return new RestMultiRequestSender(completedAllCompletion, logger, batchSize, null, useWrappedCompletion);
    }


    /**
     * When useWrappedCompletion is set, the original completion specified in each queued op is
     * wrapped. It is still invoked but instance completed/failed tracks completion status of the
     * entire multi request operation.
     */
    private RestMultiRequestSender(
            CompletionHandler<Void> completedAllCompletion,
            RestLogger logger,
            int batchSize,
            RestWorker worker,
            boolean useWrappedCompletion) {
        // The logger is required. completedAllCompletion may be null, in which case completion is
        // simply not reported.
        if (logger == null) {
            throw new IllegalArgumentException("logger");
        }

        this.useWrappedCompletion = useWrappedCompletion;
        this.sendQueue = new ConcurrentLinkedQueue<RestOperation>();
        this.completedAllCompletion = completedAllCompletion;
        this.logger = logger;
        this.worker = worker;
        this.batchSize = batchSize;
    }

    /**
     * Begin sending requests. Needs to be invoked only once
     */
    public void start() {
        // Set before anything is sent, so add and addAll called after this point are silently
        // ignored.
        this.isStarted = true;

        // The queue drains in slices of batchSize, and start runs once per slice. For example, 250
        // queued with a batch size of 100 sends 100, then 100, then 50. An empty queue reports
        // success at once with null.
        int remaining = Math.min(this.sendQueue.size(), this.batchSize);
        if (remaining == 0) {
            if (this.completedAllCompletion != null) {
                this.completedAllCompletion.completed(null);
            }
            return;
        }

        // A new multi completion is made for each batch and counts only that batch. completedAll
        // fires once every operation in the batch has reported.
        this.multiCompletion = new RestRequestMultiCompletion(remaining) {
            @Override
            protected void completedAll() {
                // One failure in a batch ends the run. Operations still queued are never sent, and
                // the caller gets only the first failure.
                if (this.getFailureCount() > 0) {
                    if (RestMultiRequestSender.this.completedAllCompletion != null) {
                        RestMultiRequestSender.this.completedAllCompletion.failed(this.getFirstFailure(), null);
                    }
                    return;
                }

                int remaining = Math.min(
                        RestMultiRequestSender.this.sendQueue.size(),
                        RestMultiRequestSender.this.batchSize);

                // An exception thrown by the caller's completed handler is logged and then passed
                // to the same handler's failed method.
                if (remaining == 0) {
                    if (RestMultiRequestSender.this.completedAllCompletion != null) {
                        try {
                            RestMultiRequestSender.this.completedAllCompletion.completed(null);
                        } catch (Exception ex) {
                            RestMultiRequestSender.this.logger.severeFmt(
                                    "Unexpected exception: %s",
                                    RestHelper.throwableStackToString(ex));
                            RestMultiRequestSender.this.completedAllCompletion.failed(ex, null);
                        }
                    }
                    return;
                }

                // Some more activities to do, start them
                RestMultiRequestSender.this.start();
            }
        };

        // remove() cannot run dry, because remaining is at most the queue size and only start
        // takes items off the queue.
        for (int i = 0; i < remaining; i++) {
            RestOperation operation = this.sendQueue.remove();
            // The expiration is counted from when this batch is sent, not from when the operation
            // was added.
            operation.setExpiration(new Date(RestHelper.getCurrentTimeInMillis() +
                    this.batchOperationTimeoutMillis));
            // The wrapper replaces the operation's completion before sending, so every reply
            // reaches multiCompletion. The original completion is still called after it.
            if (useWrappedCompletion) {
                WrappedOriginalCompletion wrappedCompletion =
                        new WrappedOriginalCompletion(
                                operation.getCompletion(),
                                this.multiCompletion);

                operation.setCompletion(wrappedCompletion);
            }

            if (this.worker == null) {
                operation.setReferer(RestMultiRequestSender.class.getName());
                RestRequestSender.sendRequest(operation);
            } else {
                this.worker.sendRequest(operation);
            }
        }
    }

    /**
     * Completion wrapper. It invokes original completion and notifies instance of completion status
     *
     *
     */
    private static class WrappedOriginalCompletion extends RestRequestCompletion {

        public RestRequestCompletion originalCompletion;
        public RestRequestMultiCompletion multiCompletion;

        public WrappedOriginalCompletion(RestRequestCompletion originalCompletion, RestRequestMultiCompletion multiCompletion) {
            this.originalCompletion = originalCompletion;
            this.multiCompletion = multiCompletion;
        }

        @Override
        public void completed(RestOperation operation) {
            // The batch is counted after the original completion runs, so the original completion
            // has finished before the next batch starts or the caller is told all are done.
            try {
                if (this.originalCompletion != null) {
                    this.originalCompletion.completed(operation);
                }
            } finally {
                this.multiCompletion.completedPending();
            }
        }

        @Override
        public void failed(Exception ex, RestOperation operation) {
            try {
                if (this.originalCompletion != null) {
                    this.originalCompletion.failed(ex, operation);
                }
            } finally {
                this.multiCompletion.failedPending(ex);
            }
        }

    }

    /**
     * Invoked from caller's completion routine to indicate success
     *
     * @param request
     */
    public void completed(RestOperation request) {
        if (this.useWrappedCompletion) {
            throw new IllegalStateException("Using wrapped completion, this is handled internally");
        }
        // multiCompletion stays null until start runs with a non-empty queue. Calling this earlier
        // throws NullPointerException.
        this.multiCompletion.completed(request);
    }

    /**
     * Invoked from caller's completion routine to indicate failure
     *
     * @param request
     */
    public void failed(Exception ex, RestOperation request) {
        if (this.useWrappedCompletion) {
            throw new IllegalStateException("Using wrapped completion, this is handled internally");
        }

        this.multiCompletion.failed(ex, request);
    }

    /**
     * Read by start, so a change also applies to the batches that start later from completedAll.
     */
    public RestMultiRequestSender setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    /**
     * Applied to each operation when its batch is sent.
     */
    public RestMultiRequestSender setBatchOperationTimeout(long timeOutMillis) {
        this.batchOperationTimeoutMillis = timeOutMillis;
        return this;
    }

    public void add(RestOperation operation) {
        if (this.isStarted) {
            return;
        }

        this.sendQueue.add(operation);
    }

    public void addAll(List<RestOperation> operations) {
        if (this.isStarted) {
            return;
        }

        this.sendQueue.addAll(operations);
    }

    public int getQueueSize() {
        return this.sendQueue.size();
    }

}
