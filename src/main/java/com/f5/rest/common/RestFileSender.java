/*
 * Reads a local file in chunks and delivers it either by pushing each chunk as a POST cloned from
 * a template, or by filling operations the caller hands in one at a time. In push mode, start
 * schedules transferFileChunk on the blocking pool. Each successful POST completion then schedules
 * the next chunk until RestFileHelper.readFileChunk reports the last one, so only one chunk is in
 * flight at a time. In pull mode, each startOrContinue call reads one chunk into the supplied
 * operation while holding a lock on the shared state. Both paths end in complete or fail, which
 * share completionCount so only the first of them cleans up and notifies handlers.
 */
package com.f5.rest.common;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class which takes a file and sends it in chunks to a URI
 */
public class RestFileSender {

    public static final int MAX_CHUNK_SIZE_BYTES = 1048576;
    public static final int DEFAULT_CHUNK_SIZE_BYTES = 262144;

    private static RestLogger LOGGER = new RestLogger(RestFileSender.class, "");

    /**
     * Transfer progress shared by both modes. It is passed to the RestFileHelper methods,
     * handleFileChunkRequest locks on it, and the complete and fail handlers receive it directly.
     */
    private final RestFileTransferInformation state = new RestFileTransferInformation();

    /**
     * The sender's own template with its body cleared. It is null for pull-mode senders, which is
     * how setChunkByteCount tells the two modes apart.
     */
    private final RestOperation postTemplate;


    /**
     * Guards start so a push transfer begins only once.
     */
    private final AtomicInteger startCount = new AtomicInteger();
    /**
     * Counts calls to cleanup. Only the call that raises it to one goes on to notify handlers, so
     * complete and fail cannot both report.
     */
    private final AtomicInteger completionCount = new AtomicInteger();

    private CompletionHandler<RestFileTransferInformation> progressCompletion;
    private CompletionHandler<RestFileTransferInformation> finalCompletion;

    public static RestFileSender create(String sourceFilePath, RestOperation postTemplate) {
        return new RestFileSender(sourceFilePath, postTemplate);
    }

    /**
     * Sender without a post template. Each chunk is read into an operation supplied by the caller
     * through {@link #startOrContinue(RestOperation)}
     */
    public static RestFileSender create(String sourceFilePath) {
        return new RestFileSender(sourceFilePath);
    }

    private RestFileSender(String sourceFilePath, RestOperation postTemplate) {

        if (postTemplate == null) {
            throw new IllegalArgumentException("postTemplate");
        }

        if (postTemplate.getUri() == null) {
            throw new IllegalArgumentException("postTemplate.uri");
        }

        if (sourceFilePath == null) {
            throw new IllegalArgumentException("sourceFilePath");
        }

        // The sender works on a clone, so setBody(null) and the later setContentRange change the
        // sender's template object and not the caller's operation. The body is cleared because
        // each chunk POST gets its payload from readFileChunk.
        this.postTemplate = (RestOperation) postTemplate.clone();
        this.postTemplate.setBody(null);

        this.state.localFilePath = sourceFilePath;
        this.state.targetReference = new RestReference(postTemplate.getUri());
        this.state.lastUpdateMicros = RestHelper.getNowMicrosUtc();
    }

    private RestFileSender(String sourceFilePath) {
        if (sourceFilePath == null) {
            throw new IllegalArgumentException("sourceFilePath");
        }

        this.postTemplate = null;
        this.state.localFilePath = sourceFilePath;
        this.state.lastUpdateMicros = RestHelper.getNowMicrosUtc();
    }

    /**
     * Progress completion handler invoked every time a file chunk is accepted by the destination URI
     */
    public RestFileSender setProgressCompletion(CompletionHandler<RestFileTransferInformation> completion) {
        this.progressCompletion = completion;
        return this;
    }

    /**
     * Final completion handler invoked when the file is fully sent (a post on destination Uri returns the
     * whole file was accepted)
     */
    public RestFileSender setFinalCompletion(CompletionHandler<RestFileTransferInformation> completion) {
        this.finalCompletion = completion;
        return this;
    }

    /**
     * Stores a Content-Range of unknown total size built from offsets 0 and chunkSizeBytes, which
     * transferFileChunk reads back for every chunk. Without this call no per-chunk range header is
     * built. Pull-mode senders reject the call because they have no template.
     */
    public RestFileSender setChunkByteCount(long chunkSizeBytes) {
        if (chunkSizeBytes < 1) {
            throw new IllegalArgumentException("chunkSizeBytes");
        }
        if (this.postTemplate == null) {
            throw new IllegalArgumentException("Missing postTemplate");
        }
        this.postTemplate.setContentRange(RestHelper.buildContentRangeHeaderValueWithUnknownSize(0L, chunkSizeBytes));
        return this;
    }

    public RestFileSender start() {
        // A second call throws. The counter is never reset, so a sender cannot be restarted even
        // after it finishes.
        if (this.startCount.incrementAndGet() > 1) {
            throw new IllegalStateException("Already started");
        }
        scheduleFileChunkTransfer();
        return this;
    }

    /**
     * There is no start guard here. Every call, including the first, schedules one chunk read into
     * get, and get is completed or failed once that chunk is handled.
     */
    public RestFileSender startOrContinue(final RestOperation get) {
        scheduleFileChunkRequest(get);
        return this;
    }

    public void cancel() {
        fail(new CancellationException());
    }

    /**
     * A failed or cancelled transfer shows up here as its stored error being thrown. Otherwise the
     * method returns RestHelper.clone of the state.
     */
    public RestFileTransferInformation getTransferStatus() throws Throwable {
        if (state.error != null) {
            throw state.error;
        }
        return (RestFileTransferInformation) RestHelper.clone(state, state.getClass());
    }

    /**
     * Any exception from transferFileChunk is routed to fail, since the pool thread has no caller
     * to receive it.
     */
    protected void scheduleFileChunkTransfer() {
        RestThreadManager.getBlockingSchedulePool().execute(new Runnable() {
            public void run() {
                try {
                    transferFileChunk();
                } catch (Exception e) {
                    fail(e);
                }
            }
        });
    }

    protected void scheduleFileChunkRequest(final RestOperation get) {
        RestThreadManager.getBlockingSchedulePool().execute(new Runnable() {
            public void run() {
                handleFileChunkRequest(get);
            }
        });
    }

    /**
     * Sends one chunk. The next chunk is scheduled only from this POST's completion, so chunks go
     * out in order, one at a time.
     */
    protected void transferFileChunk() {
        if (!checkStatus()) {
            return;
        }

        // Each chunk gets a fresh clone so the range and body set below do not build up on the
        // template.
        final RestOperation post = (RestOperation) this.postTemplate.clone();

        if (this.postTemplate.getContentRange() != null) {
            // chunk size has been set, set range header for the specific chunk we will send
            RestFileHelper.buildContentRangeHeaderForNextChunk(this.state, post, this.postTemplate.getContentRange());
        }

        final boolean isComplete;

        try {
            // Fills the POST with the next chunk and returns true when it is the last one. The
            // flag is captured for the completion callback.
            isComplete = RestFileHelper.readFileChunk(this.state, post);
        } catch (Exception e) {
            fail(e);
            return;
        }

        // The transfer counts as finished only after the destination accepts the last chunk. A
        // failed POST fails the whole transfer.
        post.setCompletion(new RestRequestCompletion() {
            public void completed(RestOperation o) {
                if (isComplete) {
                    RestFileSender.this.complete();
                } else {
                    scheduleFileChunkTransfer();
                }

            }

            public void failed(Exception ex, RestOperation o) {
                fail(ex);
            }
        });
        RestRequestSender.sendPost(post);
    }

    protected void handleFileChunkRequest(final RestOperation get) {
        // Locking on state serializes concurrent startOrContinue requests, so readFileChunk never
        // works on the shared state from two threads at once.
        synchronized (this.state) {
            if (!checkStatus(get)) {
                return;
            }
            try {
                if (RestFileHelper.readFileChunk(this.state, get)) {
                    complete();
                } else {
                    if (this.completionCount.get() > 1) {
                        RestFileHelper.cleanUpFileTransferState(this.state,
                                false);
                    }
                }
                // get is completed after complete, so the final handler runs before the
                // requester's operation finishes. On error, both the sender and get are failed.
                get.complete();
            } catch (Exception e) {
                fail(e);
                get.fail(e);
            }
        }
    }

    /**
     * Push-mode gate run before each chunk. It stops on a stored error or once completionCount
     * passes one. Otherwise it lets RestFileHelper prepare the state and reports progress when
     * that call returns false.
     */
    protected boolean checkStatus() {
        if (this.state.error != null) {
            return false;
        }

        if (this.completionCount.get() > 1) {
            return false;
        }

        try {
            if (!RestFileHelper.initializeFileSenderState(this.state)) {
                invokeProgressCompletion();
            }
            return true;
        } catch (Exception e) {
            fail(e);
            return false;
        }
    }

    /**
     * Pull-mode gate. Unlike checkStatus, it fails get with the stored error so the requester
     * always gets an answer, and it does not consult completionCount.
     */
    protected boolean checkStatus(RestOperation get) {
        if (this.state.error != null) {
            get.fail(this.state.error);
            return false;
        }

        try {
            if (!RestFileHelper.initializeFileSenderState(this.state)) {
                invokeProgressCompletion();
            }
            return true;
        } catch (Exception e) {
            fail(e);
            get.fail(e);
            return false;
        }
    }

    private void invokeProgressCompletion() {
        if (this.progressCompletion == null) {
            return;
        }

        // Throwables from getTransferStatus or the handler are discarded, so reporting never
        // interrupts the transfer. Once state.error is set, getTransferStatus throws, so no
        // progress is reported.
        try {
            this.progressCompletion.completed(getTransferStatus());
        } catch (Throwable e) {
        }
    }

    private void complete() {
        if (!cleanup()) {
            return;
        }

        // The final handler takes precedence; the progress handler receives completion only when
        // no final handler is set. Either one gets the live state object.
        if (this.finalCompletion != null) {
            this.finalCompletion.completed(this.state);
        } else if (this.progressCompletion != null) {
            this.progressCompletion.completed(this.state);
        }
    }

    protected boolean cleanup() {
        // Only the first caller gets true and releases the file state; every later call returns
        // false.
        if (this.completionCount.incrementAndGet() > 1) {
            return false;
        }

        RestFileHelper.cleanUpFileTransferState(this.state, false);

        return true;
    }

    protected void fail(Exception error) {

        // Does nothing once the transfer has completed or already failed, so the first outcome
        // sticks; for example, a cancel after completion is ignored.
        if (!cleanup()) {
            return;
        }

        this.state.error = error;

        // Cancellation is logged at info with the file path; any other error is logged at severe
        // with its stack.
        if (error instanceof CancellationException) {
            LOGGER.info("Cancelled, file:" + this.state.localFilePath);
        } else {
            LOGGER.severe(RestHelper.throwableStackToString(this.state.error));
        }

        if (this.finalCompletion != null) {
            this.finalCompletion.failed(error, this.state);
        } else if (this.progressCompletion != null) {
            this.progressCompletion.failed(error, this.state);
        }
    }
}
