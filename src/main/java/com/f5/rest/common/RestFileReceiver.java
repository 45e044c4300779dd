/*
 * Receives a file in chunks, in one of two modes chosen by the factory. In push mode each posted
 * operation carrying a Content-Range is written on the blocking pool. In pull mode GETs cloned
 * from a template are sent, and each reply is written before the next GET goes out. Both paths
 * write through RestFileHelper.writeFileChunk into one shared RestFileTransferInformation. The
 * first cleanup, from complete or fail, closes the file and either moves the temporary file into
 * place or deletes the partial one; completionCount turns later cleanups into no-ops, and a stored
 * state.error stops further chunks.
 */
package com.f5.rest.common;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RestFileReceiver is a utility class for receiving file data in chunks, either from posted
 * chunks or by requesting them with GET operations.
 */
public class RestFileReceiver {

    /**
     * 256 KiB, that is 262144 bytes.
     */
    public static final int DEFAULT_CHUNK_SIZE_BYTES = 256 * 1024;

    private static RestLogger LOGGER = new RestLogger(RestFileReceiver.class, "");

    /**
     * Locked by handleFileChunkWrite, which uses it to order concurrently posted chunks.
     */
    private final RestFileTransferInformation state = new RestFileTransferInformation();

    /**
     * Null in push mode; in pull mode a clone of the caller's GET, whose Content-Range is updated
     * as replies arrive.
     */
    private final RestOperation getTemplate;

    /**
     * Counts calls to cleanup; a value above one means the transfer has already completed or
     * failed.
     */
    private final AtomicInteger completionCount = new AtomicInteger();

    private CompletionHandler<RestFileTransferInformation> finalCompletion;

    /**
     * Push mode: temporaryFilePath may be null, in which case chunks are written straight to
     * filePath.
     */
    public static RestFileReceiver create(String temporaryFilePath, String filePath) {
        return new RestFileReceiver(temporaryFilePath, filePath);
    }

    /**
     * Pull mode: getTemplate must not be null, since the constructor clones it.
     */
    public static RestFileReceiver create(String filePath, RestOperation getTemplate) {
        return new RestFileReceiver(filePath, getTemplate);
    }

    private RestFileReceiver(String temporaryFilePath, String sourceFilePath) {
        if (sourceFilePath == null) {
            throw new IllegalArgumentException("sourceFilePath");
        }

        this.state.temporaryFilePath = temporaryFilePath;
        this.state.localFilePath = sourceFilePath;

        this.state.lastUpdateMicros = RestHelper.getNowMicrosUtc();

        this.getTemplate = null;
    }

    private RestFileReceiver(String sourceFilePath, RestOperation getTemplate) {
        if (sourceFilePath == null) {
            throw new IllegalArgumentException("sourceFilePath");
        }

        this.state.temporaryFilePath = null;
        this.state.localFilePath = sourceFilePath;
        this.state.lastUpdateMicros = RestHelper.getNowMicrosUtc();
        this.getTemplate = (RestOperation) getTemplate.clone();
    }

    public RestFileReceiver setFinalCompletion(CompletionHandler<RestFileTransferInformation> completion) {
        this.finalCompletion = completion;
        return this;
    }

    /**
     * Valid only in pull mode; it gives the template an unknown-size range starting at 0, so the
     * first GET asks for chunkSizeBytes and the first reply supplies the total.
     */
    public RestFileReceiver setChunkByteCount(long chunkSizeBytes) {
        if (chunkSizeBytes < 1) {
            throw new IllegalArgumentException("chunkSizeBytes");
        }
        if (this.getTemplate == null) {
            throw new IllegalArgumentException("Missing getTemplate");
        }

        this.getTemplate.setContentRange(RestHelper.buildContentRangeHeaderValueWithUnknownSize(0,
                chunkSizeBytes));
        return this;
    }

    /**
     * The post is completed or failed later, by handleFileChunkWrite on the blocking pool.
     */
    public RestFileReceiver startOrContinue(RestOperation post) {
        if (post.getContentRange() == null) {
            throw new IllegalArgumentException("contentRange");
        }

        scheduleFileTransfer(post);
        return this;
    }

    public RestFileReceiver start() {
        requestFileTransfer();
        return this;
    }

    public void cancel() {
        // Going through fail deletes the partial file and passes the CancellationException to the
        // final handler, where it is logged at info rather than severe.
        fail(new CancellationException());
    }

    public RestFileTransferInformation getTransferStatus() throws Throwable {
        // A stored error, a cancellation included, is rethrown in place of a status.
        if (this.state.error != null) {
            throw this.state.error;
        }

        return (RestFileTransferInformation) RestHelper.clone(this.state, this.state.getClass());
    }

    protected void scheduleFileTransfer(final RestOperation post) {
        RestThreadManager.getBlockingSchedulePool().execute(new Runnable() {
            @Override
            public void run() {
                handleFileChunkWrite(post);
            }
        });
    }

    protected void scheduleFileTransferResponse(final RestOperation op) {
        RestThreadManager.getBlockingSchedulePool().execute(new Runnable() {
            @Override
            public void run() {
                handleFileChunkResponse(op);
            }
        });
    }

    protected void requestFileTransfer() {
        // Ends the GET loop once an error is stored or the transfer has finished.
        if (!checkStatus()) {
            return;
        }

        RestOperation get = (RestOperation) this.getTemplate.clone();

        if (this.getTemplate.getContentRange() != null) {
            // Each range starts where the received bytes end, and the next GET is sent only after
            // the previous reply is handled, so one request at a time is outstanding.
            RestFileHelper.buildContentRangeHeaderForNextChunk(this.state, get,
                    this.getTemplate.getContentRange());
        }

        get.setCompletion(new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                // Reply handling moves off the sender's callback onto the blocking pool.
                scheduleFileTransferResponse(operation);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                fail(ex);
            }
        });

        RestRequestSender.sendGet(get);
    }

    protected void handleFileChunkWrite(RestOperation post) {
        // Holding the state lock serialises posts for this receiver, so the seek and write of
        // different chunks never interleave.
        synchronized (this.state) {
            if (!checkStatus(post)) {
                return;
            }
            try {
                if (RestFileHelper.writeFileChunk(this.state, post)) {
                    complete();
                } else {
                    // If the transfer had already ended, checkStatus reopened the file for this
                    // late post, so it is closed again without deleting anything.
                    if (this.completionCount.get() > 1) {
                        RestFileHelper.cleanUpFileTransferState(this.state, false);
                    }
                }
                // On success the poster receives the state as its reply body.
                post.setBody(this.state).complete();
            } catch (Exception e) {
                fail(e);
                post.fail(e);
            }
        }
    }

    protected void handleFileChunkResponse(RestOperation op) {
        try {
            // While the template has no range or one of unknown size, it adopts the reply's
            // Content-Range, so later GETs carry the real total and the reply's chunk length.
            if (this.getTemplate.getContentRange() == null
                    || RestHelper.isContentRangeHeaderWithUnknownSize(this.getTemplate.getContentRange())) {
                this.getTemplate.setContentRange(op.getContentRange());
            }
            if (RestFileHelper.writeFileChunk(this.state, op)) {
                complete();
            } else {
                // Not yet complete, so the next GET goes out and the loop continues.
                requestFileTransfer();
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    protected boolean checkStatus(RestOperation post) {
        if (this.state.error != null) {
            post.fail(this.state.error);
            return false;
        }

        try {
            // The first post also opens the file here, using that post's range as the size hint.
            RestFileHelper.initializeFileReceiverState(this.state, post.getContentRange());
            return true;
        } catch (Exception e) {
            fail(e);
            post.fail(e);
            return false;
        }

    }

    protected boolean checkStatus() {
        if (this.state.error != null) {
            return false;
        }

        if (this.completionCount.get() > 1) {
            return false;
        }

        try {
            RestFileHelper.initializeFileReceiverState(this.state, this.getTemplate.getContentRange());
            return true;
        } catch (Exception e) {
            fail(e);
            return false;
        }
    }

    private void complete() {
        try {
            // Only the first finisher moves the temporary file, while the final handler is called
            // in either case; an exception from the move or the handler goes to fail, whose
            // cleanup then does nothing because the count is already above one.
            if (cleanup(false)) {
                RestFileHelper.moveTemporaryFileToFinalPath(this.state);
            }
            if (this.finalCompletion != null) {
                this.finalCompletion.completed(this.state);
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    protected boolean cleanup(boolean isFailure) {
        // Only the first caller, whether from complete or fail, gets past this check and runs the
        // file cleanup, and only that caller gets true.
        if (this.completionCount.incrementAndGet() > 1) {
            return false;
        }
        RestFileHelper.cleanUpFileTransferState(this.state, isFailure);
        return true;
    }

    protected void fail(Exception t) {
        // Cleanup runs with isFailure true, so on a first finish the temporary or partial file is
        // deleted before the error is stored.
        cleanup(true);
        this.state.error = t;
        if ((t instanceof CancellationException)) {
            LOGGER.info("Cancelled, file:" + this.state.localFilePath);
        } else {
            LOGGER.severe(RestHelper.throwableStackToString(this.state.error));
        }

        // An exception thrown by the failure handler is caught here and logged at info level.
        try {
            if (this.finalCompletion != null) {
                this.finalCompletion.failed(t, this.state);
            }
        } catch (Throwable e) {
            LOGGER.info(RestHelper.throwableStackToString(this.state.error));
        }
    }
}
