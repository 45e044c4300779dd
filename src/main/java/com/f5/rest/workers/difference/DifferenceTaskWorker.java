/*
 * Runs one asynchronous differencing task: a POST validates the task input, creates a holder
 * resource, and starts a chain of steps. The chain first rebuilds per-kind collections from a
 * snapshot by inflating its generation links, then compares each requested kind's live or
 * transformed source against its snapshot collection. Every step ends in processNextStep, which
 * publishes taskState to statusUpdateUri and then picks the next action from status and subStatus.
 * Results gather in the holder state, which is patched back at the end. The worker unregisters
 * itself once the task is finished, failed or cancelled.
 */
package com.f5.rest.workers.difference;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerHelperIndexing;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateDifferenceResult;
import com.f5.rest.common.RestWorkerStateDifferencer;
import com.f5.rest.common.RestWorkerStateDifferencerParams;
import com.f5.rest.workers.GenericCollectionExampleState;
import com.f5.rest.workers.RestQueryResponse;
import com.f5.rest.workers.analytics.filter.EventExpressionParser;
import com.f5.rest.workers.snapshot.SnapshotItemState;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;
import com.f5.rest.workers.transform.TransformState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class DifferenceTaskWorker extends RestWorker {

    /**
     * Pairs a collection rebuilt from the snapshot with the URI it was keyed by in the snapshot;
     * collectionURI is later extended with "/example" to read the collection's key names.
     */
    class GeneratedCollectionStateWrapper {
        URI collectionURI;
        GeneratedCollectionState collectionState;
        Map<String,GeneratedCollectionStateWrapper> nestedcollection; //this collection is an item of the nested collection
    }
    /**
     * Plays the "B" side of each comparison; its items list is the "items" property that the
     * differencer params key by primary or natural key.
     */
    class GeneratedCollectionState extends RestWorkerState {
        List<JsonElement> items = new ArrayList<>();
    }
    /**
     * Task status record, replaced wholesale by the POST body in onPost and then mutated by every
     * step before it is published through processNextStep.
     */
    DifferenceTaskItemState taskState = new DifferenceTaskItemState();
    /**
     * Body of the holder resource: created with a null result per kind, filled by
     * findRestWorkerStateDifference, and sent in the final PATCH.
     */
    DifferenceResultState state = new DifferenceResultState();
    /**
     * Local-port reference to the created holder, set only after the holder POST succeeds; finish
     * patches it and cancel deletes it.
     */
    RestReference differenceHolder;
    /**
     * Keyed by snapshot kind; filled during snapshot inflation and read during differencing, so a
     * kind missing here is skipped. A later entry with the same kind replaces an earlier one.
     */
    Map<String,GeneratedCollectionStateWrapper> snapshotCollectionMap = new HashMap<String,GeneratedCollectionStateWrapper>();
    ConcurrentHashMap<String, GeneratedCollectionState> snapshotMap;
    private URI statusUpdateUri;
    
    @Override
    public void onStart(RestServer restServer) throws Exception {
        // Passes no dependency URIs when completing start; the state class given is the task item
        // type.
        super.setSynchronized(true);
        super.completeStart(DifferenceTaskItemState.class, (URI[]) null);
    }
    
    @Override
    protected void onStartCompleted(Object hint,
            Exception stateLoadEx,
            Exception availabilityEx) throws Exception {
        
        // A non-null hint means the worker is being restarted; it returns before super.onStart, so
        // a restarted instance never becomes active.
        if (hint != null) {
            //restart of this type of worker is not supported
            getLogger().warning("restart not supported");
            return;
        }
        // Builds the kind from this worker's own path and sets selfLink before the base start
        // runs, so the published state already carries both.
        super.makeKind(getUri().getPath(), this.taskState);
        taskState.selfLink = super.makePublicUri(getUri());
        super.onStart(getServer());
    }
    
    @Override
    protected void onPost(RestOperation postRequest) {
        // The POST body replaces the whole task state, including any status the caller sent;
        // validateFields rejects a non-null status.
        this.taskState = postRequest.getTypedBody(DifferenceTaskItemState.class);
        try {
            // validate fields first
            validateFields();
            // Status updates go to the local form of the caller-supplied selfLink, so the POST
            // must carry a selfLink before any step can publish.
            statusUpdateUri = makeLocalUri(this.taskState.selfLink);
            // The POST is not completed here; createDifferenceResource completes or fails it only
            // after the holder resource exists.
            createDifferenceResource(postRequest);
        } catch (Exception e) {
            postRequest.fail(e);
        }
        
    }

    @Override
    protected void onPut(RestOperation putRequest) {
        // Passes the raw and typed body to completePut without the checks onPost applies.
        completePut(putRequest, putRequest.getBodyAsString(),
                putRequest.getTypedBody(DifferenceTaskItemState.class));
    }

    @Override
    protected void onPatch(RestOperation patchRequest) {

        DifferenceTaskItemState state = patchRequest
                .getTypedBody(DifferenceTaskItemState.class);
        // A PATCH with no status is rejected outright.
        if (state.status == null) {
            patchRequest.fail(new IllegalArgumentException("status"));
            return;
        } else if (TaskCollectionWorker.isCancelRequest(this.taskState.status, state.status)) {
            // Only marks the request. The running step is not interrupted; the CANCEL_REQUESTED
            // branch runs the next time a processNextStep status update completes.
            this.taskState.status = TaskItemState.Status.CANCEL_REQUESTED;
            patchRequest.setBody(this.taskState);
            //Complete the patch now. The next processed step
            // will cancel the difference task
            completePatch(patchRequest, this.taskState, this.taskState);
            return;
        } else {
            // Every other status change is refused; the message names the holder resource, not the
            // task.
            patchRequest.fail(new IllegalArgumentException(String.format("Cannot modify the difference task state except cancelling the task for difference %s", this.state.name)));
            return;
        }
    }

    protected void createDifferenceTask() {
        // Reached from the CREATED branch of processNextStep; subStatus was already set to
        // SNAPSHOT_INFLATION_STARTED by the holder creation callback, so the next round starts
        // snapshot inflation.
        this.taskState.status = TaskItemState.Status.STARTED;
        processNextStep();
    }
    
    protected void executeDifferenceTask() {
        DifferenceTaskItemState differenceTaskState = this.taskState;
        // A fresh iterator is built on every call, so both differencer branches walk the kinds
        // from the first entry.
        final Iterator<Entry<String, DifferenceParameters>> entries = differenceTaskState.input.parametersPerKind.entrySet().iterator();
        
        // Dispatch on the sub-phase. For example, a normal run goes SNAPSHOT_INFLATION_STARTED,
        // then SNAPSHOT_INFLATION_FINISHED (set when the snapshot entries run out), then
        // DIFFERENCER_FINISHED (set when the kinds run out), with a status update between each.
        switch(this.taskState.subStatus)  {
        case SNAPSHOT_INFLATION_STARTED:
            
            // validateFields allows a per-kind targetReference instead of a snapshot, but such
            // input stops here. It is marked failed, and the next round reaches the
            // SNAPSHOT_INFLATION_FAILED branch.
            if (this.taskState.input.snapshotReference == null) {
                this.taskState.subStatus = DifferenceTaskItemState.DifferenceTaskSubStatus.SNAPSHOT_INFLATION_FAILED;
                this.taskState.errorMessage = "Difference task requires a snapshotReference; targetReference differencing is not supported";
                processNextStep();
                break;
            }
            // Starts the asynchronous inflation chain, which ends by setting
            // SNAPSHOT_INFLATION_FINISHED or SNAPSHOT_INFLATION_FAILED and calling
            // processNextStep.
            composeCollectionMapFromSnapshot(this.taskState.input.snapshotReference);
            break;
            
        case SNAPSHOT_INFLATION_FAILED:

            failDifferenceTask();
            break;

        case SNAPSHOT_INFLATION_FINISHED:
            // Set without a status update; findDifference publishes the next state only when it
            // finishes or fails.
            this.taskState.subStatus = DifferenceTaskItemState.DifferenceTaskSubStatus.DIFFERENCER_STARTED;
            
            getLogger().fineFmt("Start finding difference between snapshot map and rest-cache for task %s", this.taskState.description);
            
            findDifference(entries);
            break;
            
        case DIFFERENCER_STARTED:
            
            // Restarts the comparison from the first kind. Results already stored in
            // state.resultPerKind are overwritten as each kind is recomputed.
            getLogger().fineFmt("Restart finding difference between snapshot map and rest-cache for task %s", this.taskState.description);
            
            findDifference(entries);
            break;

            
        case DIFFERENCER_FAILED:
            
            failDifferenceTask();
            break;

        case DIFFERENCER_FINISHED:

            finishDifferenceTask();
            break;
            
        // Finished or failed sub-phases in a STARTED task have no further work.
        default:
            break;
        }
        
    }
    
    protected void processNextStep() {
        getLogger().fineFmt("Processing internal state: %s, task status %s", this.taskState.subStatus, this.taskState.status);
        // Every transition publishes the current task state before acting. If that update fails,
        // the failure is only logged, no further step runs, and the worker stays registered.
        TaskCollectionWorker.sendStatusUpdate(this.statusUpdateUri, this.taskState, new RestRequestCompletion() {

            @Override
            public void completed(RestOperation op) {
                
                // Reads the status when the update completes, not when it was sent, so a cancel
                // PATCH accepted in between is acted on here.
                switch (DifferenceTaskWorker.this.taskState.status) {
                case CREATED:
                    DifferenceTaskWorker.this.createDifferenceTask();
                    break;
                case STARTED:
                    DifferenceTaskWorker.this.executeDifferenceTask();
                    break;
                case FAILED:
                case FINISHED:
                case CANCELED:
                    // Terminal states end the worker; the status just published is its last
                    // report.
                    DifferenceTaskWorker.this.getServer().unRegisterWorker(DifferenceTaskWorker.this);
                    break;
                case CANCEL_REQUESTED:
                    DifferenceTaskWorker.this.cancelDifferenceTask();
                    break;
                }
            }

            @Override
            public void failed(Exception e, RestOperation op) {
                getLogger().severeFmt("Failed to update the Difference Task Status. Exception %s",
                        RestHelper.throwableStackToString(e));
                
            }
        });
        
    }

    /**
     * Walks parametersPerKind one entry per asynchronous round trip: for each kind it fetches or
     * transforms the source, reads the snapshot collection's key names, diffs, and recurses. Kinds
     * absent from the snapshot map are skipped with a synchronous recursive call, and their holder
     * results stay null. For example, with kinds A and B and only B in the snapshot, A is skipped,
     * B is diffed, and then DIFFERENCER_FINISHED is published.
     */
    protected void findDifference(Iterator<Entry<String, DifferenceParameters>> inputIterator) {
        boolean hasNext = inputIterator.hasNext();
        if (hasNext) {
            final Entry<String, DifferenceParameters> entry = inputIterator.next();
            final String inputKind = entry.getKey();
            final DifferenceParameters params = entry.getValue();
            
            //we have found the input kind in the collection State so continue the diff,
            // otherwise, continue with the next entry
            if (this.snapshotCollectionMap.containsKey(inputKind)) {
                RestRequestCompletion completion = new RestRequestCompletion() {

                    @Override
                    public void completed(RestOperation request) {
                        // The source collection, either transformed or fetched as-is, becomes the
                        // "A" side of the comparison.
                        final JsonElement transformedObj = request.getParsedBody();
                        
                        final RestRequestCompletion getExampleCompletion = new RestRequestCompletion() {
                            @Override
                            public void completed(RestOperation op) {
                                GenericCollectionExampleState example = op.getTypedBody(GenericCollectionExampleState.class);
                                RestWorkerStateDifferencerParams differenceParams = composeRestWorkerStateDifferenceParams(entry, example);
                                // Iteration continues only on success; on failure
                                // findRestWorkerStateDifference has already published
                                // DIFFERENCER_FAILED, so the chain stops.
                                if (findRestWorkerStateDifference(entry, transformedObj, differenceParams)) {
                                    findDifference(inputIterator);
                                }
                            }

                            @Override
                            public void failed(Exception e, RestOperation op) {
                                // Any failure reading the key names fails the whole task, not just
                                // this kind.
                                String errorMessage = String.format("Failed to get the primary and natural keys for collection %s. Exception %s", 
                                        DifferenceTaskWorker.this.snapshotCollectionMap.get(inputKind).collectionURI.toString(),
                                        RestHelper.throwableStackToString(e));
                                DifferenceTaskWorker.this.taskState.subStatus = DifferenceTaskItemState.DifferenceTaskSubStatus.DIFFERENCER_FAILED;
                                DifferenceTaskWorker.this.taskState.errorMessage = errorMessage;
                                processNextStep();
                            }
                        };
                        
                        //get the example uri from the snapshot collection
                        
                        RestOperation getExample = null;
                        
                        // The key names come from the snapshot collection's "/example" resource,
                        // not from the source.
                        getExample = RestOperation
                                .create()
                                .setUri(RestHelper.extendUriSafe(DifferenceTaskWorker.this.snapshotCollectionMap.get(inputKind).collectionURI,"/example"))
                                .setCompletion(getExampleCompletion);
                        
                        RestRequestSender.sendGet(getExample);

                    
                    }

                    @Override
                    public void failed(Exception e, RestOperation request) {
                        String errorMessage = null;
                        
                        
                        // Picks the message by which path was used: a plain GET when there is no
                        // transformer, a transform POST otherwise.
                        if (params.transformReference == null) {
                            errorMessage = String.format("Failed to GET the collection %s",
                                    params.sourceReference.link.toString());
                            getLogger().severe(errorMessage);
                        } else {
                            errorMessage = String.format("Failed to transform sourceRef %s. Exception %s",
                                    params.sourceReference.link.toString(),
                                    RestHelper.throwableStackToString(e));
                            getLogger().severe(errorMessage);
                        }

                        // A failure on one kind fails the whole task; results of kinds already
                        // diffed stay only in this worker's state.
                        DifferenceTaskWorker.this.taskState.subStatus = DifferenceTaskItemState.DifferenceTaskSubStatus.DIFFERENCER_FAILED;
                        DifferenceTaskWorker.this.taskState.errorMessage = errorMessage;
                        processNextStep();
                    }
                };
                getLogger()
                    .fineFmt("Start transformation of sourceReference %s using transformer %s",
                            params.sourceReference.link.toString(),
                            params.transformReference == null ? null : params.transformReference.link.toString());
                transformSourceReference(params.sourceReference, params.transformReference, completion);
            }
            else {
                
                findDifference(inputIterator);
            }
        }
        else {
            this.taskState.subStatus = DifferenceTaskItemState.DifferenceTaskSubStatus.DIFFERENCER_FINISHED;
            processNextStep();
        }
        
    }

    /**
     * Builds comparison settings for one kind: built-in RestWorkerState fields are ignored, the
     * input is treated as a collection, and the caller's ignore list is copied only when present.
     * Items are matched under the "items" property using key names taken from the collection
     * example, chosen by comparisonKeyType.
     */
    private RestWorkerStateDifferencerParams composeRestWorkerStateDifferenceParams(
            Entry<String, DifferenceParameters> entry,
            GenericCollectionExampleState example) {
        DifferenceParameters params = entry.getValue();
        
        RestWorkerStateDifferencerParams differenceParams = new RestWorkerStateDifferencerParams();
        differenceParams.ignoreRestWorkerStateFields = true;
        differenceParams.isCollection = true;
        if (params.fieldNamesToIgnore != null) {
            differenceParams.fieldNamesToIgnore = params.fieldNamesToIgnore;
        }
        
        // Read before the switch, so it is read even for PRIMARY_KEY, where it is not used.
        List<String> naturalKeyList = example.description.naturalKeyPropertyNames;
        
        switch (params.comparisonKeyType) {
        
        case PRIMARY_KEY:
            differenceParams.primaryKeysPerProperty.put("items", example.description.primaryKeyPropertyName);
            break;

            
        case NATURAL_KEY:
            // Each natural key name is put under the same "items" property.
            for (String key: naturalKeyList) {
                differenceParams.primaryKeysPerProperty.put("items", key);
            }
            
            
            break;
            
        case PRIMARY_AND_NATURAL_KEY:
            // Registers the primary key first, then the natural key names under the same property.
            differenceParams.primaryKeysPerProperty.put("items", example.description.primaryKeyPropertyName);
            
            for (String key: naturalKeyList) {
                differenceParams.primaryKeysPerProperty.put("items", key);
            }
            break;

        }
        return differenceParams;
    }

    /**
     * Runs the differencer synchronously with the source as state A and the snapshot collection as
     * state B. It stores the result under the kind and returns true. On any exception it publishes
     * DIFFERENCER_FAILED and returns false, so the caller must not continue iterating.
     */
    private boolean findRestWorkerStateDifference(
            Entry<String, DifferenceParameters> entry,
            JsonElement transformedObj, 
            RestWorkerStateDifferencerParams differenceParams) {
        
        String inputKind = entry.getKey();
        
        RestWorkerStateDifferenceResult result = null;
        
        try {
            result = RestWorkerStateDifferencer.create()
                                    .setCollection(true)
                                    .setStateA(transformedObj)
                                    .setStateB(this.snapshotCollectionMap.get(inputKind).collectionState)
                                    .setParams(differenceParams)
                                    .start()
                                    .getResult();

        } catch (Exception e) {
            // The message embeds both full collections, so it can be large.
            String errorMessage = String.format("Failed to find the difference for kind %s, source %s, target %s",
                    inputKind,
                    transformedObj.toString(),
                    this.snapshotCollectionMap.get(inputKind).collectionState.toString());
            getLogger().finest(errorMessage);
            this.taskState.subStatus = DifferenceTaskItemState.DifferenceTaskSubStatus.DIFFERENCER_FAILED;
            this.taskState.errorMessage = errorMessage;
            processNextStep();
            return false;
        }
        getLogger().fineFmt("Completed finding difference for kind %s", inputKind);
        
        
        DifferenceResultState.DifferenceResultForKind diffResult = new DifferenceResultState.DifferenceResultForKind();
        diffResult.result = result;
        
        // Replaces the null placeholder that createDifferenceResource put in for this kind.
        this.state.resultPerKind.put(inputKind, diffResult);
        return true;
    }
    
    protected void finishDifferenceTask() {
        getLogger().fineFmt("Completed Difference Task for difference %s", this.state.name);
        // The holder link is published with the task before the holder is patched, so readers can
        // find the holder while the PATCH is still in flight.
        this.taskState.differenceHolderReference = this.differenceHolder;
        // This update has no completion; the FINISHED or FAILED transition comes only from the
        // PATCH callback below.
        TaskCollectionWorker.sendStatusUpdate(this.statusUpdateUri, this.taskState);
        
        RestRequestCompletion taskCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation op) {
                
                // FINISHED is set only after the holder has received all per-kind results; the
                // next processNextStep publishes it and unregisters the worker.
                DifferenceTaskWorker.this.taskState.status = TaskItemState.Status.FINISHED;
                processNextStep();
            }

            @Override
            public void failed(Exception e, RestOperation op) {
                String errorMessage = String.format("Failed to patch the Difference holder state. Exception %s",
                                                    RestHelper.throwableStackToString(e));
                getLogger().severeFmt(errorMessage);
                // A failed holder PATCH turns an otherwise finished comparison into a failed task.
                DifferenceTaskWorker.this.taskState.status = TaskItemState.Status.FAILED;
                DifferenceTaskWorker.this.taskState.errorMessage = errorMessage;
                processNextStep();
            }
            
        };
        
        RestOperation patchRequest = RestOperation
                .create()
                .setUri(RestHelper.makeLocalUri(this.differenceHolder.link, getServer().getPort()))
                .setBody(this.state)
                .setCompletion(taskCompletion);

        RestRequestSender.sendPatch(patchRequest);
        
    }

    protected void cancelDifferenceTask() {
        getLogger().fineFmt("Cancelled Difference task %s", this.state.name);
        // Set before the DELETE so that the processNextStep in either callback reaches the
        // terminal branch and unregisters the worker, even if the delete fails.
        this.taskState.status = TaskItemState.Status.CANCELED;
        
        RestOperation deleteDiff = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(this.differenceHolder.link, getServer().getPort()))
                .setCompletion(new RestRequestCompletion() {

            @Override
            public void completed(RestOperation op) {
                // The holder link is cleared from the task only when the holder was actually
                // deleted.
                DifferenceTaskWorker.this.taskState.differenceHolderReference = null;
                processNextStep();
            }

            @Override
            public void failed(Exception e, RestOperation op) {
                getLogger().severeFmt("Failed to delete the difference resource %s. Exception %s", 
                        op.getUri(),
                        RestHelper.throwableStackToString(e));
                processNextStep();
            }
            
        });
        RestRequestSender.sendDelete(deleteDiff);
    }

    /**
     * Publishes FAILED with the errorMessage set by the failing step; the holder is neither
     * patched nor deleted here, so it keeps its creation-time content.
     */
    protected void failDifferenceTask() {
        getLogger().fineFmt("Failed Difference Task %s. Error - %s", this.state.name, this.taskState.errorMessage);
        this.taskState.status = TaskItemState.Status.FAILED;
        processNextStep();
    
    }
    
    protected void transformSourceReference(RestReference sourceReference,
                                        RestReference transformReference, 
                                        RestRequestCompletion completion) {

        // With a transformer, a TransformState is POSTed to it; without one, the source is fetched
        // directly. Both paths report to the same completion, whose parsed body is used as state
        // A.
        if (transformReference != null) {
            TransformState transformState = new TransformState();
            transformState.mode = TransformState.TransformMode.ICONTROL_REST_PODO_TO_JAVA_WORKING_CONFIG_PODO;
            // The transform uses the task-level deviceReference, not a per-kind value.
            transformState.deviceReference = this.taskState.input.deviceReference;
            //force update mode in the transform, microsecond start of 10
            transformState.sourceReference = new RestReference(
                    RestHelper.buildUriWithQuerySafe(sourceReference.link, "force-update-micros",
                            Long.toString((long) 10)));
            RestOperation transformRequest = RestOperation
                    .create()
                    .setUri(RestHelper.makeLocalUri(transformReference.link, getServer().getPort()))
                    .setBody(transformState)
                    .setCompletion(completion);

            RestRequestSender.sendPost(transformRequest);
        }
        else {
            //this is a non-transformed object
            RestOperation getRequest = RestOperation.create()
                    .setUri(makeLocalUri(sourceReference.link))
                    .setCompletion(completion);
            RestRequestSender.sendGet(getRequest);
        }

    }

    /**
     * Walks the snapshot's per-kind results one asynchronous inflation at a time and records a
     * GeneratedCollectionState per kind in snapshotCollectionMap. When the entries run out it
     * publishes SNAPSHOT_INFLATION_FINISHED; any inflation error publishes
     * SNAPSHOT_INFLATION_FAILED and stops the walk.
     */
    protected void composeCollectionFromSnapshot(Iterator<Entry<URI, SnapshotItemState.SnapshotResultPerKind>> iterator) {

        if (iterator.hasNext()) {
            final Entry<URI, SnapshotItemState.SnapshotResultPerKind> entry = iterator.next();
            SnapshotItemState.SnapshotResultPerKind snapshotResult = entry.getValue();
            //this code assumes that we would have a snapshotResult per kind
            if (snapshotResult == null) {
                composeCollectionFromSnapshot(iterator);
            }
            else {
                List<SnapshotItemState.SnapshotResultElement> resultList = snapshotResult.resultElementList;
                
                // A kind with no snapshot elements is still registered, with an empty item list,
                // so its source is later diffed against an empty collection instead of being
                // skipped.
                if (resultList == null || resultList.isEmpty()) {
                    //this is an empty collection so add it to our list of collections
                    final String kind = snapshotResult.kind;
                    GeneratedCollectionState generatedCollectionState = new GeneratedCollectionState();
                    URI collectionReferenceKey = entry.getKey();
                    generatedCollectionState.selfLink = getUri();
                    GeneratedCollectionStateWrapper wrapper = new GeneratedCollectionStateWrapper();
                    wrapper.collectionState = generatedCollectionState;
                    wrapper.collectionURI = collectionReferenceKey;
                    this.snapshotCollectionMap.put(kind, wrapper);
                    
                    composeCollectionFromSnapshot(iterator);
                    
                    
                }
                else {
                    RestQueryResponse inflateQuery = new RestQueryResponse();
                    for (SnapshotItemState.SnapshotResultElement element: resultList) {
                        // Only each element's generation link is sent; the inflate endpoint
                        // returns the expanded items for these links.
                        inflateQuery.items.add(element.generationReference.link);
                    }

                    RestRequestCompletion completion = new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation op) {
                            
                            // The try also covers the recursive call, so an exception thrown
                            // synchronously while handling later entries is reported as an
                            // inflation failure too.
                            try {
                                generateStateFromInflatorResponse(entry, op);
                                composeCollectionFromSnapshot(iterator);
                            } catch (Exception e) {
                                DifferenceTaskWorker.this.taskState.subStatus = 
                                        DifferenceTaskItemState.DifferenceTaskSubStatus.SNAPSHOT_INFLATION_FAILED;
                                DifferenceTaskWorker.this.taskState.errorMessage = e.getMessage();
                                processNextStep();
                            }
                        }

                        @Override
                        public void failed(Exception e, RestOperation op) {
                            DifferenceTaskWorker.this.taskState.subStatus = 
                                    DifferenceTaskItemState.DifferenceTaskSubStatus.SNAPSHOT_INFLATION_FAILED;
                            DifferenceTaskWorker.this.taskState.errorMessage = e.getMessage();
                            processNextStep();
                        }
                    };

                    RestOperation inflatePost = RestOperation.create()
                            .setBody(inflateQuery)
                            .setCompletion(completion)
                            .setUri(RestHelper.buildLocalUriSafe(getServer(),
                                    "shared/inflate"))
                            .setBasicAuthorization("admin", "");
                    RestRequestSender.sendPost(inflatePost);
                }
            }

        }
        else {
            this.taskState.subStatus = DifferenceTaskItemState.DifferenceTaskSubStatus.SNAPSHOT_INFLATION_FINISHED;
            processNextStep();
        }
    }

    /**
     * Builds the snapshot-side collection for one kind from the inflate response, keeping only
     * items that pass the task's optional filter expression, and stores it under the snapshot
     * result's kind. It throws if any link did not expand, and the caller turns that into
     * SNAPSHOT_INFLATION_FAILED.
     */
    private void generateStateFromInflatorResponse(
            Entry<URI, SnapshotItemState.SnapshotResultPerKind> entry,
            RestOperation inflateResponse) {
        
        URI collectionReferenceKey = entry.getKey();
        SnapshotItemState.SnapshotResultPerKind snapshotResult = entry.getValue();
        GeneratedCollectionState generatedCollectionState = new GeneratedCollectionState();
        generatedCollectionState.selfLink = getUri();
        JsonObject inflateObj = RestWorkerHelperIndexing.jsonElementFromRequestBody(inflateResponse).getAsJsonObject();
        
        //we will do the input filtering to limit the objects that we wish to use for the differencing
        EventExpressionParser filter = null;
        // The filter is parsed again for each kind; with no filter, every inflated item is kept.
        if (this.taskState.input.filter != null) {
            filter = new EventExpressionParser(this.taskState.input.filter);
        }
        
        JsonArray itemArray = inflateObj.getAsJsonArray("items");
        for (final JsonElement inflatedItem : itemArray) {
            // A JSON null item means a generation link could not be expanded, which aborts the
            // whole inflation rather than dropping the item.
            if (inflatedItem.isJsonNull()) {
                throw new IllegalArgumentException("failed to expand link");
            }
            
            //check if this item passes the input filtering
            
            JsonObject o = inflatedItem.getAsJsonObject();
            // Items that fail the filter are left out of the snapshot side only; the source side
            // is not filtered here.
            if ((filter != null) && !filter.eval(o)) {
                continue;
            }

            generatedCollectionState.items.add(inflatedItem);
        }
        final String kind = snapshotResult.kind;
        GeneratedCollectionStateWrapper wrapper = new GeneratedCollectionStateWrapper();
        wrapper.collectionState = generatedCollectionState;
        wrapper.collectionURI = collectionReferenceKey;
        this.snapshotCollectionMap.put(kind, wrapper);
    }


    /**
     * Fetches the snapshot resource and starts the per-kind inflation walk over its resultPerKind
     * entries; a failed GET publishes SNAPSHOT_INFLATION_FAILED with the stack trace as the error.
     */
    protected void composeCollectionMapFromSnapshot(final RestReference snapshot) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation op) {
                SnapshotItemState snapshotBody = op.getTypedBody(SnapshotItemState.class);
                Iterator<Entry<URI, SnapshotItemState.SnapshotResultPerKind>> iterator =
                        snapshotBody.resultPerKind.entrySet().iterator();

                composeCollectionFromSnapshot(iterator);
                
            }

            @Override
            public void failed(Exception e, RestOperation op) {
                getLogger().severeFmt("Failed to GET the snapshot %s", snapshot.link.toString());
                DifferenceTaskWorker.this.taskState.subStatus =
                        DifferenceTaskItemState.DifferenceTaskSubStatus.SNAPSHOT_INFLATION_FAILED;
                DifferenceTaskWorker.this.taskState.errorMessage = RestHelper.throwableStackToString(e);

                processNextStep();
            }
        };
        RestOperation getRequest = RestOperation
                .create()
                .setUri(RestHelper.makeLocalUri(snapshot.link,getServer().getPort()))
                .setCompletion(completion);

        RestRequestSender.sendGet(getRequest);

    }

    /**
     * Accepts the POST only when input and parametersPerKind are present and no status is set.
     * Each kind must not give both include and ignore field lists, and must give exactly one of
     * the task-level snapshotReference or its own targetReference. An empty parametersPerKind
     * passes, and then nothing is diffed.
     */
    private void validateFields() throws Exception {
        if (this.taskState == null) {
            throw new IllegalArgumentException("Missing required state");
        } else if ((this.taskState.input != null) && (this.taskState.input.parametersPerKind != null)
                && (this.taskState.status == null)) {

            Map<String, DifferenceParameters> inputMap = this.taskState.input.parametersPerKind;
            
            Collection<DifferenceParameters> collection = inputMap.values();

            for (DifferenceParameters params: collection) {
                if ((params.fieldNamesToInclude != null) && (params.fieldNamesToIgnore != null)) {
                    throw new IllegalArgumentException("Invalid argument to difference task for kind "
                            + params.kind + "Cannot provide both include and exclude parameters to differencer");
                }

                if ((params.targetReference != null) && (this.taskState.input.snapshotReference != null)) {
                    throw new IllegalArgumentException("Invalid input to difference task for kind "
                            + params.kind + "Cannot provide both snapshot and targetReference parameter to differencer");

                }
                // Together with the previous check, this requires exactly one source of comparison
                // per kind.
                if ((params.targetReference == null) && (this.taskState.input.snapshotReference == null)) {
                    throw new IllegalArgumentException("Invalid input to difference task. Need to provide snapshotReference or targetReference");

                }
            }
        } else {
            // Covers a null input, a null parametersPerKind, and a status supplied by the client.
            throw new IllegalArgumentException(
                    "Missing required arguments to the Difference task or the status is being set in POST request which is not supported");
        }
    }

    /**
     * Creates the holder resource that will carry the results, and only then completes the
     * client's POST and starts the chain. If holder creation fails, the POST fails and no status
     * update or step ever runs.
     */
    private void createDifferenceResource(RestOperation createRequest) {
       
        this.taskState.status = TaskItemState.Status.CREATED;
        this.taskState.startTime = new Date();

        //create a "holder" resource that the Difference Task will update and finish
        this.state.input = this.taskState.input;
        // Every requested kind gets a null entry up front, so kinds that are skipped or never
        // reached still appear in the holder with no result.
        this.state.resultPerKind = new HashMap<String, DifferenceResultState.DifferenceResultForKind>();
        for (String inputKey: this.taskState.input.parametersPerKind.keySet()) {
            this.state.resultPerKind.put(inputKey, null);
        }
        this.state.name = this.taskState.name;
        this.state.description = this.taskState.description;
        this.state.creationTime = this.taskState.startTime;
        this.state.deviceReference = this.taskState.input.deviceReference;
        
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation op) {
                DifferenceResultState state = op.getTypedBody(DifferenceResultState.class);

                // The returned selfLink is turned into a local-port URI, the form used later by
                // the PATCH and DELETE requests.
                DifferenceTaskWorker.this.differenceHolder = new RestReference(RestHelper.makeLocalUri(state.selfLink,
                        getServer().getPort()));
                // The client's POST completes before the first status update, so the client may
                // see the task before it leaves the CREATED state.
                createRequest.complete();
                // Set before processNextStep so that, after the CREATED step moves the task to
                // STARTED, the first executeDifferenceTask call begins snapshot inflation.
                DifferenceTaskWorker.this.taskState.subStatus = DifferenceTaskItemState.DifferenceTaskSubStatus.SNAPSHOT_INFLATION_STARTED;
                processNextStep();
            }

            @Override
            public void failed(Exception ex, RestOperation op) {
                getLogger().severeFmt("Failed to create the difference holder. Error %s", 
                        RestHelper.throwableStackToString(ex));
                createRequest.fail(ex);
            }
        };
        
        RestOperation request = RestOperation
                .create()
                .setBody(this.state)
                .setUri(RestHelper.buildLocalUriSafe(getServer(), DifferenceCollectionWorker.WORKER_URI_PATH))
                .setCompletion(completion);
        
        RestRequestSender.sendPost(request);
    }

}
