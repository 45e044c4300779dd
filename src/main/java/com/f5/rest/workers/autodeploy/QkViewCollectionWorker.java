/*
 * Runs the qkview utility as a collection resource, one job at a time. POST validates the item,
 * takes a single in-process lock and stores the item as IN_PROGRESS. The post-completion step
 * answers 202 and schedules generation, which writes the file under /var/tmp/, moves it to
 * /shared/, then releases the lock and PATCHes the item to SUCCEEDED or FAILED. Only PATCHes
 * carrying this instance's random selfId are accepted, so clients can read status but never change
 * it. DELETE schedules removal of the file from /shared/ and completes without waiting for it.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.SystemShellHelper;
import com.f5.rest.common.SystemShellHelper.CommandState;
import com.f5.rest.common.SystemShellHelper.ProgramExecutionException;
import com.f5.rest.common.WellKnownPorts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;

/**
 * QkView API handles support for qkview creation.
 *
 * QKview is a prominent tool used by support professionals to gather a full report on F5 device.
 * This API offers support for POST, GET and DELETE operations on qkview.
 * Creation of qkview is an asynchronous operation, which may be started by a POST call.
 *
 * In order to update the 'status' of qkview after submitting (POST call), the following PATCH call is submitted.
 * Exactly one qkview is allowed to be generated at any given time.
 */
public final class QkViewCollectionWorker
        extends RestCollectionWorker<QkViewItemState, QkViewCollectionState> {

    /*
     * Fixed path to where qkview service lives.
     */
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(
            WellKnownPorts.AUTODEPLOY_PATH_PREFIX,
            "qkview");

    /*
     *  Location of where final qkview files reside.
     */
    private static final String SHARED_DIR = "/shared/";

    /*
     * Location of where qkview utility is run.
     */
    private static final String VAR_TMP_DIR = "/var/tmp/";

    /*
     * Extension for qkview files.
     */
    private static final String QKVIEW_EXTENSION = ".qkview";

    /*
     * Constant that defines the selfId for the worker, so that self calls can be correlated.
     */
    private final String selfId = UUID.randomUUID().toString();

    /*
     * Flag that determines whether a qkview is currently being generated.
     */
    private boolean isQkViewRunning = false;

    /**
     * Construct a QkViewCollectionWorker.
     */
    public QkViewCollectionWorker() {
        super(QkViewItemState.class, QkViewCollectionState.class);
    }

    /**
     * Handle Post operation.
     * @param request The REST operation
     */
    @Override
    public void onPost(final RestOperation request) {
        final QkViewItemState requestState = getStateFromRequest(request);
        // Status is owned by the worker, so a client-supplied value is rejected before the lock is
        // touched.
        if (requestState.status != null) {
            request.fail(new IllegalArgumentException("You cannot supply the status"));
            return;
        }
        // A name containing a slash is refused; the accepted name is joined directly to
        // VAR_TMP_DIR and SHARED_DIR as a file name.
        if (requestState.name != null && requestState.name.contains("/")) {
            String msg = "You are not allowed to supply the path where you want the qkview created.";
            request.fail(new IllegalArgumentException(msg));
            return;
        }
        // gotQkViewLock checks and sets isQkViewRunning in one synchronized step, so a second POST
        // during an active run fails here. Only the finally block of generateQkView clears the
        // flag.
        if (!gotQkViewLock()) {
            QkViewItemState newState = new QkViewItemState();
            newState.selfLink = requestState.selfLink;
            newState.status = QkViewItemState.Status.FAILED;
            String msg = "A qkview is currently being generated. "
                    + "Generating multiple qkviews simultaneously is not supported.";
            request.fail(new UnsupportedOperationException(msg));
            return;
        }
        // The item is stored as IN_PROGRESS, and completePost hands it to the collection base
        // class.
        requestState.status = QkViewItemState.Status.IN_PROGRESS;
        request.setBody(requestState);
        this.completePost(request);
    }

    /**
     * Handle Post completed operation.
     * @param request The REST operation
     */
    @Override
    public void onPostCompleted(final RestOperation request) {
        final QkViewItemState requestState = getStateFromRequest(request);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                generateQkView(requestState);
            }
        };
        // The client gets its 202 before generation is scheduled, so the response never waits on
        // the qkview run.
        acceptRequestAndComplete(requestState, request);
        scheduleTask(runnable, true, 0, 0, 1);
    }

    /**
     * Handle Patch operation.
     * @param request The REST operation
     */
    @Override
    public void onPatch(final RestOperation request) {
        RestCollectionMergeResult<QkViewItemState> mergeResult = getMergeResultFromRequest(request);
        // Only self patches pass: patchSelf stamps callerId with selfId, and clearing it in the
        // merged state keeps that id out of what is passed on. Any other caller is refused.
        if (selfId.equals(mergeResult.clientState.callerId)) {
            mergeResult.mergedState.callerId = null;
            request.setBody(mergeResult);
            super.onPatch(request);
        } else {
            request.fail(new UnsupportedOperationException("You are not allowed to PATCH to qkview"));
        }

    }

    /**
     * Handle Delete operation.
     * @param request The REST operation
     */
    @Override
    public void onDelete(final RestOperation request) {
        QkViewItemState oldState = getStateFromRequest(request);
        // The file name is resolved from the stored item the same way as at creation, so a name
        // given without an extension still finds name.qkview.
        final String filename = getName(oldState);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                removeQkView(filename);
            }
        };
        // File removal runs in a scheduled task and completeDelete is called without waiting for
        // it, so a failed removal is only logged.
        scheduleTask(runnable, true, 0, 0, 1);
        this.completeDelete(request);
    }

    @Override
    public void onDeleteCompleted(RestOperation request) {
        request.complete();
    }

    /**
     * Generate qkview file.
     * @param requestState The qkviewItemState
     */
    private void generateQkView(QkViewItemState requestState) {
        getLogger().info("qkview generation started");

        final String fileName = getName(requestState);
        // The utility writes into VAR_TMP_DIR first, and only a successful run is moved to
        // SHARED_DIR.
        String fileNameWithPath = VAR_TMP_DIR + fileName;
        String[] command = {"qkview", "-f", fileNameWithPath};

        QkViewItemState newState = new QkViewItemState();
        newState.id = requestState.id;
        newState.selfLink = requestState.selfLink;
        newState.callerId = selfId;

        CommandState commandResult = SystemShellHelper.executeDirect(command);
        try {
            SystemShellHelper.checkResult(Arrays.toString(command), commandResult);
            // If qkview reports failure, checkResult throws before the move, so no file reaches
            // SHARED_DIR and the item ends as FAILED.
            moveQkView(fileName);
            newState.status = QkViewItemState.Status.SUCCEEDED;
        } catch (ProgramExecutionException | IOException ex) {
            getLogger().severeFmt("qkview generation failed: %s", RestHelper.throwableStackToString(ex));
            newState.status = QkViewItemState.Status.FAILED;
        } finally {
            // The finally block always releases the lock and sends the status patch, whether the
            // run succeeded, failed, or the move threw.
            synchronized (this) {
                isQkViewRunning = false;
            }
            patchSelf(newState);
        }
    }

    /**
     * Move qkview file from /var/tmp to /shared/
     * @param fileName - QkView name.
     * @throws IOException
     */
    private void moveQkView(final String fileName) throws IOException {
        final Path originalPath = Paths.get(VAR_TMP_DIR + fileName);
        final Path newPath = Paths.get(SHARED_DIR + fileName);
        // ATOMIC_MOVE throws an IOException, such as AtomicMoveNotSupportedException, when the
        // move cannot be done atomically between the two directories; the caller records that as
        // FAILED.
        Files.move(originalPath, newPath, StandardCopyOption.ATOMIC_MOVE);
        getLogger().fineFmt("qkview %s moved to %s", fileName, SHARED_DIR);
    }

    /**
     * Remove qkview file requested by the file name.
     * @param filename - QkView name.
     */
    private void removeQkView(final String filename) {
        getLogger().fine("qkview deletion started");

        File pathToFile = new File(SHARED_DIR, filename);
        // File.delete reports failure by returning false, including when the file is absent, so
        // the failure is logged rather than thrown.
        if (!pathToFile.delete()) {
            getLogger().severeFmt("Could not delete %s", pathToFile);
        } else {
            getLogger().fineFmt("qkview %s deleted successfully", pathToFile);
        }
    }

    /**
     * Issue self patch call after qkview is generated when the operation fails or completes.
     * @param result QkViewItemState object containing qkview status.
     */
    private void patchSelf(final QkViewItemState result) {
        getLogger().fine("Sending self patch to QkViewWorker");
        // A callerId equal to selfId is what lets onPatch accept this request.
        result.callerId = selfId;
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severe(RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                getLogger().fine("Self patch to QkViewWorker succeeded.");
            }
        };
        RestOperation patch = RestOperation.create()
                .setUri(makeLocalUri(result.selfLink))
                .setBody(result)
                .setCompletion(completion);
        sendPatch(patch);
    }

    /**
     * Mark request as accepted to begin processing.
     * @param request The REST operation
     */
    private void acceptRequestAndComplete(QkViewItemState requestState, RestOperation request) {
        QkViewItemState result = new QkViewItemState();
        result.id = requestState.id;
        result.selfLink = requestState.selfLink;
        result.status = QkViewItemState.Status.IN_PROGRESS;
        result.name = getName(requestState);
        // Status 202 tells the client the request was accepted but the qkview is not built yet;
        // the body carries the resolved file name to look for under SHARED_DIR.
        request.setStatusCode(202);
        request.setBody(result);
        request.complete();
    }

    /**
     * Get name of QkView.
     * @param requestState
     * @return Name of QkView
     */
    private String getName(final QkViewItemState requestState) {
        String fileName = requestState.name;
        // A null or empty name falls back to the item id; otherwise .qkview is appended only when
        // missing. For example, report becomes report.qkview, report.qkview stays as is, and an
        // empty name becomes the id followed by .qkview.
        if (fileName == null || fileName.isEmpty()) {
            fileName = requestState.id.toString() + QKVIEW_EXTENSION;
        } else if (!fileName.endsWith(QKVIEW_EXTENSION)) {
            fileName = fileName + QKVIEW_EXTENSION;
        }
        return fileName;
    }

    /**
     * Used to achieve mutual exclusion for qkview generation.
     * @return True if it acquires the qkview lock, false otherwise.
     */
    private synchronized boolean gotQkViewLock() {
        // Because the method is synchronized, the check and the set happen as one step, so two
        // concurrent POSTs cannot both see false.
        if (isQkViewRunning) {
            return false;
        } else {
            isQkViewRunning = true;
            return true;
        }
    }
}
