/*
 * Keeps a non-replicated, non-indexed collection of event containers and forwards each merged
 * PATCH to an event aggregation worker before applying it locally. Deleting the whole collection
 * first asks storage for the keys held under this collection. It then deletes them one at a time,
 * each delete's completion starting the next, until the queue drains and the original delete
 * request completes.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.storage.StorageChildrenGenerationsResponse;

import java.net.URI;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Service to aggregate and store individual events as the relevant BLOBs. All
 * events are stored in the form of JSON objects and the containers will have a
 * well known structure.
 */
public class EventContainerCollectionWorker
        extends
            RestCollectionWorker<EventItemContainer, EventContainerCollectionState> {
    /**
     * Path of this collection, built from the shared, analytics and event-containers segments.
     */
    public static String URI_PREFIX = RestHelper.buildUriPath(
            "shared/", "analytics/",
            "event-containers");
    /**
     * Target of the PATCH forwarded in onPatch; set once in the constructor.
     */
    private final RestReference eawReference;
    
    /**
     * Constructor of the class
     * 
     * @param eawReference
     *            The reference to event aggregation worker, so that it can be
     *            notified of the new events.
     */
    public EventContainerCollectionWorker(RestReference eawReference) {
        super(EventItemContainer.class, EventContainerCollectionState.class);
        super.setMaxPendingOperations(Long.MAX_VALUE - 1);
        super.setReplicated(false);
        super.setIndexed(false);
        super.setEagerlyConsistent(true);
        this.eawReference = eawReference;
        setKeyCacheEnabled(false);
    }
    

    @Override
    public void onPatch(RestOperation patch) {
        // The aggregation worker receives the merge result computed from the incoming PATCH,
        // serialized to JSON as the body.
        RestCollectionMergeResult<EventItemContainer> mergedStateCollectionMergeResult = getMergeResultFromRequest(patch);
        RestOperation eawPatch = RestOperation
                .create()
                .setUri(makeLocalUri(this.eawReference.link))
                .setBody(RestOperation.toJson(mergedStateCollectionMergeResult))
                .setCompletion(new RestRequestCompletion() {
                    // The completion only logs, so the aggregation worker's outcome never affects
                    // this collection's own PATCH handling.
                    @Override
                    public void completed(RestOperation operation) {
                        EventContainerCollectionWorker.this
                                .getLogger()
                                .fineFmt("Updated EAW %s from %s",
                                        EventContainerCollectionWorker.this.eawReference.link,
                                        getSelfLink());
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        EventContainerCollectionWorker.this.getLogger()
                                .warning(
                                        RestHelper.throwableStackToString(ex));
                    }
                });
        // The forward is sent before super.onPatch runs and is not awaited, so the local merge
        // goes ahead whether or not the aggregation worker accepts it.
        sendPatch(eawPatch);
        super.onPatch(patch);
    }


    /**
     * Override delete on the collection so we can cleanup all of the persisted
     * event containers. The stored keys are fetched and then deleted one by one.
     */
    @Override
    protected void onDeleteForCollection(final RestOperation deleteRequest) {
        // Asks storage for the child generations under this collection's storage key; the keys of
        // the returned entries are the records to remove.
        URI storageUri = WellKnownPorts.getStorageQueryUri(getStorageKey(),
                true, "generations", null,
                getServer().getStorageUri());
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                StorageChildrenGenerationsResponse response = request
                        .getTypedBody(StorageChildrenGenerationsResponse.class);
                Queue<String> keys = new LinkedList<String>();
                // A missing body or entries map leaves the queue empty, so the delete request
                // completes straight away.
                if (response != null && response.entries != null) {
                    keys.addAll(response.entries.keySet());
                }
                deleteKeysAndComplete(keys, deleteRequest);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // If the key query fails, nothing is deleted and the collection delete fails with
                // the same exception.
                deleteRequest.fail(exception);
            }
        };

        RestOperation getRequest = RestOperation.create().setUri(storageUri)
                .setCompletion(completion);
        sendGet(getRequest);
    }


    /**
     * Deletes queued keys one per call and takes the next key only in the previous delete's
     * completion, so at most one storage delete is in flight. With three keys, three DELETEs go
     * out in sequence, and the fourth call, on an empty queue, completes the request.
     */
    private void deleteKeysAndComplete(final Queue<String> keys,
            final RestOperation deleteRequest) {
        if (keys.isEmpty()) {
            deleteRequest.complete();
            return;
        }

        String key = keys.poll();
        getLogger().fineFmt("delete %s", key);
        URI storageUri = WellKnownPorts.getStorageQueryUri(key, false, null,
                null, getServer().getStorageUri());
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                deleteKeysAndComplete(keys, deleteRequest);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger()
                        .warningFmt("Failed to delete event item: %s",
                                RestHelper.throwableStackToString(exception));
                // A failed key delete is logged and skipped, so one bad key never stops the rest
                // or fails the collection delete.
                deleteKeysAndComplete(keys, deleteRequest);
            }
        };
        RestOperation request = RestOperation.create().setUri(storageUri)
                .setCompletion(completion);
        sendDelete(request);
    }
}
