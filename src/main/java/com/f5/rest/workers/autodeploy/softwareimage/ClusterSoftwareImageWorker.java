/*
 * Periodically asks a SoftwareImageCollector for images, sorts them by filename, wraps them with
 * the local machine id and writes them to this worker's own collection URI, but only when the JSON
 * differs from the last successful save. Start waits on local URIs built from the collector's
 * dependency paths, and the base start runs and the timer is scheduled only if no availability
 * exception arrives. A save tries PUT first and falls back to POST on a 404. On success it records
 * the JSON in lastUpdateBody, and later runs with the same list skip the request. Shutdown cancels
 * the timer.
 */
package com.f5.rest.workers.autodeploy.softwareimage;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.autodeploy.SoftwareImageState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/**
 * Cluster Software Image Worker.
 *
 * Periodically collects the local software images and saves the sorted list
 * to this collection whenever it changes.
 *
 */
public final class ClusterSoftwareImageWorker extends
        RestCollectionWorker<ClusterSoftwareImageState, ClusterSoftwareImageCollectionState> {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.AUTODEPLOY_PATH_PREFIX,
            "cluster-software-images");

    /**
     * One minute between collections when the no-argument constructor is used.
     */
    private static final int DEFAULT_UPDATE_MILLIS = 60000;

    private final SoftwareImageCollector imageCollector;
    private final int updateMillis;

    /**
     * Set only in scheduleUpdateTask, so it stays null when start stopped on an availability
     * failure.
     */
    private TimerTask updateTask;
    /**
     * JSON of the last body the server accepted; volatile so a write from a request completion is
     * visible to the next timer run.
     */
    private volatile String lastUpdateBody;

    /**
     * FileAndMcpImageCollector always completes with an empty list, so with this constructor the
     * saved image list is always empty.
     */
    public ClusterSoftwareImageWorker() {
        this(new FileAndMcpImageCollector(), DEFAULT_UPDATE_MILLIS);
    }

    public ClusterSoftwareImageWorker(SoftwareImageCollector imageCollector,
            int updateMillis) {
        super(ClusterSoftwareImageState.class,
                ClusterSoftwareImageCollectionState.class);

        this.imageCollector = imageCollector;
        this.updateMillis = updateMillis;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // The availability outcome of these local dependency URIs reaches onStartCompleted as
        // availabilityEx.
        List<URI> dependencyUris = new ArrayList<>();
        for (String workerPath : imageCollector.getDependencyPaths()) {
            dependencyUris.add(buildLocalUri(workerPath));
        }
        completeStart(null, dependencyUris.toArray(new URI[0]));
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx,
            Exception availabilityEx) throws Exception {
        createLogger();
        // Returning here skips the base start and the timer, so the worker never collects or saves
        // images.
        if (availabilityEx != null) {
            getLogger().severeFmt(
                    "Exception waiting for workers to become available: %s",
                    RestHelper.throwableStackToString(availabilityEx));
            return;
        }
        super.onStartCompleted(state, stateLoadEx, availabilityEx);

        scheduleUpdateTask();
    }

    @Override
    public void onShutdown() {
        if (updateTask != null) {
            cancelTask(updateTask);
        }
        super.onShutdown();
    }

    private void scheduleUpdateTask() {
        getLogger().fine("Scheduling periodic update task");
        // Save failures are only logged; lastUpdateBody is left unchanged, so the next timer run
        // sends the same list again.
        CompletionHandler<Void> saveImagesCompletion = new CompletionHandler<Void>() {
            @Override
            public void completed(Void v) {
                // Do nothing
            }

            @Override
            public void failed(Exception e, Void v) {
                getLogger().warningFmt(
                        "Failure saving updated software image list: %s",
                        RestHelper.throwableStackToString(e));
            }
        };

        CompletionHandler<List<SoftwareImageState>> imageCollectorCompletion = new CompletionHandler<List<SoftwareImageState>>() {
            @Override
            public void completed(List<SoftwareImageState> images) {
                // Catches anything thrown while building or sending the save, such as the
                // comparator's NullPointerException for a null filename, so it is logged instead
                // of reaching the collector.
                try {
                    saveImageList(images, saveImagesCompletion);
                } catch (Throwable t) {
                    getLogger().severeFmt("Error saving image list: %s",
                            RestHelper.throwableStackToString(t));
                }
            }

            @Override
            public void failed(Exception e, List<SoftwareImageState> images) {
                getLogger().warningFmt(
                        "Failure retrieving updated software image list: %s",
                        RestHelper.throwableStackToString(e));
            }
        };

        // Each run starts an asynchronous collection whose result arrives in
        // imageCollectorCompletion.
        updateTask = scheduleTask(new Runnable() {
            @Override
            public void run() {
                imageCollector.collectImages(imageCollectorCompletion);
            }
        }, updateMillis, -1);
    }

    private void saveImageList(List<SoftwareImageState> images,
            final CompletionHandler<Void> finalCompletion) {
        // Sort images first so we can detect when the content has changed
        List<SoftwareImageState> sortedImages = new ArrayList<>(images);
        // Sorting makes the JSON independent of collector order; for example [b.iso, a.iso] and
        // then [a.iso, b.iso] give the same text, so the second run skips the save.
        Collections.sort(sortedImages, new SoftwareImageComparator());

        final ClusterSoftwareImageState body = new ClusterSoftwareImageState();
        body.images = sortedImages;
        // machineId is the primary key, so each machine owns one entry in the collection.
        body.machineId = WellKnownPorts.getMachineId();

        final String bodyText = RestOperation.toJson(body);
        // lastUpdateBody starts null, so the first run always sends a request.
        if (bodyText.equals(lastUpdateBody)) {
            getLogger().fine("No changes, not saving updated images");
            finalCompletion.completed(null);
            return;
        }

        getLogger().fine("Saving new image list");
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOp) {
                // Recorded only after the server accepts the body, so a failed save is retried
                // with the same text.
                lastUpdateBody = bodyText;
                finalCompletion.completed(null);
            }

            @Override
            public void failed(Exception e, RestOperation restOp) {
                try {
                    // Only a 404 on PUT switches to POST, and the POST reuses this completion: its
                    // success records the body, and its failure reaches the else branch because
                    // the method is POST, so it cannot loop.
                    if (restOp.getMethod() == RestOperation.RestMethod.PUT
                            && restOp.getStatusCode() == 404) {
                        // If local image list not found, create it
                        getLogger().fine(
                                "Local image list not found, creating it");
                        sendImageList(RestOperation.RestMethod.POST, body, this);
                    } else {
                        finalCompletion.failed(e, null);
                    }
                } catch (Throwable t) {
                    getLogger().severeFmt(
                            "Error saving updated image list: %s",
                            RestHelper.throwableStackToString(t));
                }
            }
        };
        sendImageList(RestOperation.RestMethod.PUT, body, completion);
    }

    private void sendImageList(RestOperation.RestMethod method, ClusterSoftwareImageState body,
            RestRequestCompletion completion) {
        // Always targets this worker's own path on the local host.
        URI uri = buildLocalUri(WORKER_URI_PATH);
        RestOperation restOp = RestOperation.create().setMethod(method)
                .setUri(uri).setBody(body).setCompletion(completion);
        sendRequest(restOp);
    }
}
