package com.f5.rest.common;

import com.f5.rest.workers.storage.StorageChildrenGenerationsResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Coordinates the operations of a worker enrolled in a coordination task. Operations are "captured"
 * in a batch within the enrolled worker, validated on request of the coordinator, and published once
 * the task completes. If the task fails, the worker state is rolled back to the state saved when the
 * task was enlisted.
 */
class RestWorkerHelperCoordination {

    class HelperState {
        public CoordinationTask activeTask;
        public Long rollbackGeneration;
    }

    /**
     * Created lazily by checkCreateState(). postDispatchCaptureRequest, getActiveTask and the
     * rollback helpers read it without that call, so they assume a PUT or pre-dispatch has already
     * run.
     */
    private HelperState state;

    private final RestWorker parent;

    public RestWorkerHelperCoordination(RestWorker parent) {
        this.parent = parent;
    }

    synchronized boolean hasPendingCoordinatedOperations() {
        return state != null && state.activeTask != null;
    }

    /**
     * Handles PUTs sent by the coordinator: validation requests, enlistment, cancellation and finalization
     * of a coordination task.
     */
    public synchronized void onPutCoordination(final RestOperation put) {

        checkCreateState();

        // A null body is treated like a body without a task: it finalizes the active task.
        RestWorkerHelperCoordinationPutRequest body = put
                .getTypedBody(RestWorkerHelperCoordinationPutRequest.class);
        // A validation request takes precedence over the task and status fields in the same body.
        if (body != null && body.isValidationRequest) {
            if (this.state.activeTask == null) {
                parent.getLogger().severe("Received PUT to enter validation stage but no task is active!");
                put.fail(new IllegalStateException("Task not active"));
                return;
            }

            put.complete();

            // make sure we complete the PUT before we send PATCH to the task

            parent.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    // This runs after the PUT has completed and takes this monitor again, so the
                    // active task may already have been cleared.
                    startValidationPhase();
                }
            }, 0, 1);

            return;
        }

        // A task should be included for a "rollback" request
        if (body == null || body.task == null) {
            // it was a finalization request, complete the active task
            completeActiveCoordinationTask();
            put.complete();
            return;
        }

        // this is a "rollback" request, a coordination task is supposed to be added to the PUT operation.
        // "Rollback" to previous state and complete the coordination task with failure.

        if (body.coordinationTaskStatusCode >= 400) {
            // failure from other participants
            failCoordinationTask(put, body.task,
                    new CancellationException("Cancelling active coordination task due to PUT from coordinator worker"));
            return;
        } else {
            // this setup a new coordination task
            enlistCoordinationTask(put, body.task);
        }
    }

    /**
     * Invokes the parent to validate all captured operations.
     * If the parent fails to validate the operations, a failure is reported back to the coordinator via PATCH to
     * task with FAILED state.
     * Else, a success is reported and we continue to wait for the coordinator worker to signal completion.
     */
    private synchronized void startValidationPhase() {
        // Read under the lock. failCoordinationTask can null the active task between scheduling
        // and this run.
        final CoordinationTask task = this.state.activeTask;
        if (task == null) {
            // active task could be null if it was cancelled by the time this Runnable started to execute
            // because of a failed validation run.
            parent.getLogger().warningFmt("Active task was cancelled before validation run");
            return;
        }

        final String taskId = this.state.activeTask.id;

        // a copy of the operations since we will execute them against the worker and the parent worker (if
        // different) and we don't want them sharing operations.
        // also, worker may not participate in coordination, iff so, remove them from consideration.
        int validationOperationCount = 0;
        // The completion needs its expected count up front. This filter must match the cloning
        // loop below, or the count and the clones disagree.
        for (RestOperation op : task.operationsPendingValidation) {
            if (op.isCoordinatedTaskValidationDisabled()) {
                continue;
            }
            validationOperationCount++;
        }

        final RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(validationOperationCount) {
            @Override
            protected void completedAll() {
                // With zero operations this still sends VALIDATING, with a completed count of 0.
                if (getFailureCount() <= 0) {
                    sendPatchToCoordinatorWorkerForValidation(taskId, CoordinationTask.TaskStage.VALIDATING,
                            getCompletedCount());
                }
            }

            @Override
            public void failed(Exception ex, RestOperation op) {
                // Only the first failure sends the FAILED PATCH. Once a failure has been counted,
                // later ones return early.
                if (super.getFailureCount() != 0) {
                    return;
                }
                sendPatchToCoordinatorWorkerForValidation(taskId,
                        CoordinationTask.TaskStage.FAILED,
                        getCompletedCount());
                super.failedPending(ex);
            }
        };

        final List<RestOperation> clonedOps = new ArrayList<>();
        if (validationOperationCount == 0) {
            parent.getLogger().info("No operations to validate");
            // Called directly because no clone will ever complete and trigger it.
            multiCompletion.completedAll();
            return;
        }
        for (RestOperation op : task.operationsPendingValidation) {
            if (op.isCoordinatedTaskValidationDisabled()) {
                continue;
            }
            // Each clone carries the shared completion, so validation results never reach the
            // captured originals.
            RestOperation clone = (RestOperation) op.clone();
            clone.setCompletion(multiCompletion);
            clonedOps.add(clone);
        }

        try {
            parent.onValidateCoordinatedOperations(clonedOps);
        } catch (Throwable e) {
            parent.getLogger().severe(RestHelper.throwableStackToString(e));
            // we don't have a join for this exception, so we will only fail one cloned operation, and other
            // may finish without finishing the coordination task!
            clonedOps.get(0).fail(e);
        }
    }

    /**
     * Enlists the POST/PATCH/DELETE operation for coordination if there is a active task in progress, or,
     * if no task is in progress, enlists the worker performing the operation and the coordinator worker in a new
     * coordination transaction with type of UPDATING.
     *
     * @return boolean  true only if pre-dispatch should be continued
     */
    synchronized boolean preDispatchValidateRequest(final RestOperation operation) {

        checkCreateState();


        // The operation must carry the coordination id of the task it belongs to.
        final String newId = operation.getCoordinationId();
        if (state.activeTask == null) {
            parent.getLogger().fineFmt("Dynamically enrolling operation (%s) in coordination task %s",
                    operation.getMethod(), newId);
            CoordinationTask body = new CoordinationTask();
            body.stage = CoordinationTask.TaskStage.UPDATING;
            body.workerReferences = new HashSet<>();
            body.workerReferences.add(new RestReference(parent.getUri()));

            // The local task is PATCHed to UPDATING with this worker enrolled. The operation is
            // re-dispatched through onRequest only after that PATCH succeeds.
            parent.sendPatch(RestOperation.create()
                    .setUri(CoordinationTaskHelper.makeLocalTaskUri(parent.getServer(), newId))
                    .setBody(body)
                    .setCompletion(new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation patchOperation) {
                            parent.onRequest(operation);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation patchOperation) {
                            parent.getLogger().severeFmt("failure enlisting new operation: %s",
                                    RestHelper.throwableStackToString(ex));
                            operation.fail(ex);
                            return;
                        }
                    }));

            // false stops the current dispatch. The re-dispatch above takes its place.
            return false;
        } else {
            // Only one task can be active per worker. An operation for any other id is rejected
            // with an exception.
            if (!state.activeTask.id.equals(newId)) {
            	parent.getLogger().warningFmt("Worker enrolled in task %s. Failing operation with task id %s", state.activeTask.id, newId);
                throw new IllegalStateException(String.format("Coordination id %s does not match active " +
                        "task: %s", newId, state.activeTask.id));
            }

            return true;
        }
    }

    private void checkCreateState() {
        if (this.state == null) {
            this.state = new HelperState();
        }
    }

    /**
     * Adds the "intercepted" operation to the operations list of an active coordination transaction within the worker.
     */
    synchronized void postDispatchCaptureRequest(final RestOperation operation, final boolean isPublishRequired, final Exception ex) {

        // Only operations that succeeded while a task is active are captured for validation and
        // later publishing.
        if (this.state.activeTask != null && ex == null) {
            this.state.activeTask.operationsPendingValidation.add(operation);
        }

        // The operation is completed on the non-blocking pool rather than inside this synchronized
        // method.
        RestThreadManager.getNonBlockingPool().execute(new Runnable() {
            @Override
            public void run() {
                if (ex != null) {
                    if (isPublishRequired) {
                        patchTaskWithFailure(operation, ex);
                    } else {
                        operation.fail(ex);
                    }
                } else {
                    operation.complete();
                }
            }
        });
    }

    // Updates task to FAILED and notifies caller after request completes.
    private void patchTaskWithFailure(final RestOperation op, final Exception ex) {
        // Requires an active task, since its local link is the PATCH target.
        URI uri = this.state.activeTask.localLink;
        CoordinationTask body = new CoordinationTask();
        body.stage = CoordinationTask.TaskStage.FAILED;

        parent.sendPatch(RestOperation.create()
                .setUri(uri)
                .setBody(body)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation patchOperation) {
                        op.fail(ex);
                    }

                    @Override
                    public void failed(Exception exPatchOperation, RestOperation patchOperation) {
                        op.fail(ex);
                        parent.getLogger().warningFmt("Request to update coordination task:%s in patchTaskWithFailure() failed with exception:%s",
                                state.activeTask.id, RestHelper.throwableStackToString(exPatchOperation));
                    }
                }));
    }

    private boolean isParentStateCollection() {
        return this.parent.isFineGrainedCollection();
    }

    private synchronized List<RestOperation> getAndClearPendingCoordinatedOperations(CoordinationTask task) {

        // Copied before clearing so callers get a list independent of the task. An empty list is
        // returned as null, and callers test for null.
        List<RestOperation> ops = new ArrayList<>(task.operationsPendingValidation);
        task.operationsPendingValidation.clear();
        if (ops.isEmpty()) {
            return null;
        }
        return ops;
    }

    private synchronized void enlistCoordinationTask(final RestOperation put, final CoordinationTask task) {
        final boolean isCollection = isParentStateCollection();
        boolean completePut = true;
        try {
            // A different task id means another task is still active. The same id is treated as a
            // repeat of the enlisting PUT.
            if (this.state.activeTask != null && !this.state.activeTask.id.equals(task.id)) {
                String error = String.format("Task %s already active, not accepting task %s",
                        this.state.activeTask.id, task.id);
                parent.getLogger().severe(error);
                put.fail(new IllegalStateException(error));
                return;
            }

            if (this.state.activeTask != null) {
                // task already active, this is a coalesced PUT
                return;
            }

            // remember the parent generation to roll back to
            this.state.rollbackGeneration = parent.getGeneration();
            this.state.activeTask = task;

            if (!isCollection) {
                return;
            }

            // collections roll back from a snapshot of the child generations
            this.state.rollbackGeneration = Long.MAX_VALUE;
            RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation operation) {
                    // successful GET on storage for child generations, now save state
                    saveGenerationSnapShot(put, task, operation);
                }

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    parent.getLogger().severeFmt("GET on storage for child generations failed, failing task %s", task.id);
                    put.fail(ex);
                    return;
                }
            };

            // note that PUT completion is done at the end of the completion chain above!
            completePut = false;
            getGenerationsForChildren(completion);
        } finally {
            // The coalesced and non-collection paths rely on this block to complete the PUT.
            if (completePut) {
                put.complete();
            }
        }
    }

    private void getGenerationsForChildren(RestRequestCompletion completion) {
        URI storageQueryUri = WellKnownPorts.getStorageQueryUri(parent.getStorageKey(),
                true, "generations", null, parent.getServer().getStorageUri());

        parent.sendGet(RestOperation.create()
                .setUri(storageQueryUri)
                .setCompletion(completion));
    }

    /**
     * Publishes all validated operations on this worker and completes the pending coordinated task.
     */
    private synchronized void completeActiveCoordinationTask() {
        // Operations are taken and the task cleared under the lock. Publishing then runs on the
        // pool, outside it.
        if (this.state.activeTask == null) {
            return;
        }
        List<RestOperation> ops = getAndClearPendingCoordinatedOperations(this.state.activeTask);
        deleteSnapshot(this.state.activeTask);
        this.state.activeTask = null;

        if (ops == null) {
            return;
        }

        RestThreadManager.getNonBlockingPool().execute(new Runnable() {
            @Override
            public void run() {
                for (RestOperation op : ops) {
                    // Operations excluded from validation are also not published.
                    if (op.isCoordinatedTaskValidationDisabled()) {
                        continue;
                    }
                    parent.publish(op);
                }
            }
        });
    }

    private void deleteSnapshot(CoordinationTask task) {
        // Snapshots exist only for collection parents. They are skipped when the task generation
        // is 0.
        if (task.generation == 0 || !isParentStateCollection()) {
            return;
        }

        final String stateStorageKey = makeGenerationSnapshotStorageKey(task);
        URI snapShotStorageUri = WellKnownPorts.getStorageQueryUri(stateStorageKey, false,
                null, parent.getServer().getStorageUri());

        parent.sendDelete(RestOperation.create().setUri(snapShotStorageUri).setCompletion(
                new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        parent.getLogger().finest("Snapshot deleted:" + stateStorageKey);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        parent.getLogger().fine("Failure to delete snapshot:" + stateStorageKey);
                    }
                }));
    }

    private synchronized void failCoordinationTask(RestOperation put, CoordinationTask task, Exception ex) {
        // A cancel for a task that is not active completes successfully, so repeated cancels are
        // harmless.
        if (this.state.activeTask == null || !this.state.activeTask.id.equals(task.id)) {
            // task already cleaned up from a coalesced PUT
            put.complete();
            return;
        }

        // make sure we are using the "active server" task, "normalized" from
        // what ever url this PUT was sent to.
        task = this.state.activeTask;
        task.failure = ex;
        // Cleared before the asynchronous rollback starts, so the rollback stages receive the task
        // as a parameter rather than reading state.
        this.state.activeTask = null;

        // do a rollback if the state changed since the task was enlisted.
        if (this.state.rollbackGeneration != 0 && this.state.rollbackGeneration != parent.getGeneration()) {
            progressRollbackStage(RollbackStage.RETRIEVE_SNAPSHOT, task, put);
            return;
        }

        // discard the captured operations
        getAndClearPendingCoordinatedOperations(task);
        put.complete();
    }

    // Reports this worker's validation result to the coordination task.
    synchronized void sendPatchToCoordinatorWorkerForValidation(String taskId, CoordinationTask.TaskStage stage,
                                                                int validatedOperationCount) {
        // A FAILED report for a task no longer active is logged. Any other stage is dropped
        // silently below.
        if (stage == CoordinationTask.TaskStage.FAILED
                && (this.state.activeTask == null || this.state.activeTask.operationsPendingValidation == null)) {
            // ignore this PATCH request, as the task is no longer active

            parent.getLogger().warningFmt("Validation failed but we no longer have an active task %s", taskId);
            return;
        }

        if (this.state.activeTask == null || this.state.activeTask.operationsPendingValidation == null) {
            return;
        }

        URI uri = this.state.activeTask.localLink;
        CoordinationTask body = new CoordinationTask();
        body.stage = stage;

        body.validationStatusPerWorker = new HashMap<>();
        // The worker reports 200 for any stage other than FAILED, and 500 for FAILED.
        Integer status = stage != CoordinationTask.TaskStage.FAILED ? 200 : 500;
        body.validationStatusPerWorker.put(parent.getUri(), status);
        body.validatedOperationCount = validatedOperationCount;

        parent.sendPatch(RestOperation.create().setUri(uri).setBody(body));
    }

    /**
     * A rollback runs RETRIEVE_SNAPSHOT, then ROLLBACK_STATE, then DONE. A failure at any step
     * goes to failRollback instead of advancing.
     */
    enum RollbackStage {
        SNAPSHOT_PENDING,
        RETRIEVE_SNAPSHOT,
        ROLLBACK_STATE,
        DONE
    }

    private void progressRollbackStage(final RollbackStage stage, final CoordinationTask task, final RestOperation put) {
        parent.getLogger().infoFmt("Stage: %s, task: %s", stage.toString(), task.id);
        // Each stage advances only from an asynchronous completion. The PUT is finished either in
        // DONE or in failRollback.
        switch (stage) {
            case RETRIEVE_SNAPSHOT:
                doRetrieveSnapshotStage(task, put);
                break;
            case ROLLBACK_STATE:
                doRollbackStateStage(task, put);
                break;
            case DONE:
                // the state snapshot is no longer needed
                deleteSnapshot(task);

                getAndClearPendingCoordinatedOperations(task);
                put.complete();
                break;
        }
    }

    private void doRetrieveSnapshotStage(final CoordinationTask task, final RestOperation put) {
        // for non collection, the entire state is on the storage snapshot
        if (!isParentStateCollection()) {
            // A non-collection worker is rolled back to its own storage record at the generation
            // saved on enlistment.
            URI storageUri = WellKnownPorts.getStorageQueryUri(parent.getStorageKey(), false,
                    this.state.rollbackGeneration, parent.getServer().getStorageUri());
            parent.getLogger().infoFmt("Retrieving state at gen:%d, task:%s", this.state.rollbackGeneration, task.id);
            parent.sendGet(RestOperation.create().setUri(storageUri)
                    .setCompletion(new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation operation) {
                            // The retrieved state travels to the next stage in the PUT's parsed
                            // body.
                            put.setParsedBody(operation.getParsedBody());
                            progressRollbackStage(RollbackStage.ROLLBACK_STATE, task, put);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            failRollback(task, put, ex);
                        }
                    }));
            return;
        }

        // two things need to happen: get snapshot. And get the latest generation list for children
        final ConcurrentLinkedQueue<JsonElement> rspList = new ConcurrentLinkedQueue<>();
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                rspList.add(operation.getParsedBody());
                // Exactly two responses are expected. They may arrive in either order, so they are
                // told apart by content, not by position.
                if (rspList.size() != 2) {
                    return;
                }

                calculateCollectionDifference(rspList, task, put);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failRollback(task, put, ex);
            }
        };

        final String stateStorageKey = makeGenerationSnapshotStorageKey(task);
        URI snapShotStorageUri = WellKnownPorts.getStorageQueryUri(stateStorageKey, false,
                null, parent.getServer().getStorageUri());
        parent.sendGet(RestOperation.create().setUri(snapShotStorageUri)
                .setCompletion(completion));

        getGenerationsForChildren(completion);
    }

    /**
     * Compute delta between the current state and an existing snapshot of the states.
     */
    protected void calculateCollectionDifference(ConcurrentLinkedQueue<JsonElement> rspList,
                                                 CoordinationTask task,
                                                 RestOperation put) {
        StorageChildrenGenerationsResponse snapShot = null;
        StorageChildrenGenerationsResponse current = null;
        for (JsonElement e : rspList) {
            StorageChildrenGenerationsResponse rsp = RestOperation.fromJson(e,
                    StorageChildrenGenerationsResponse.class);
            // saveGenerationSnapShot writes a selfLink into the snapshot. The current-generations
            // response is assumed to have none.
            if (e.getAsJsonObject().has("selfLink")) {
                // its a snapshot
                snapShot = rsp;
            } else {
                current = rsp;
            }
        }

        // iff the previous state was the empty set, there will be no generations entry
        if ((current.entries == null || current.entries.isEmpty())
                && (snapShot.entries == null || snapShot.entries.isEmpty())) {
            progressRollbackStage(RollbackStage.DONE, task, put);
            return;
        }

        // we have a possible difference in state so compute from there
        if (current.entries == null) {
            current.entries = new HashMap<>();
        }

        if (snapShot.entries == null) {
            snapShot.entries = new HashMap<>();
        }

        parent.getLogger().infoFmt("Entries in snapshot:%d,  in current state:%d", snapShot.entries.size(),
                current.entries.size());

        // collect the snapshot entries to restore
        Map<String, Long> itemsToRestore = new HashMap<>();
        // Only snapshot entries above the delete threshold are restored. Children created after
        // the snapshot are not in this map, so the rollback PUT carries only snapshot items.
        for (Map.Entry<String, Long> snapshotEntry : snapShot.entries.entrySet()) {
            // ignore "deletions" as we want to keep the resource 'deleted'
            if (snapshotEntry.getValue() > StorageChildrenGenerationsResponse.GENERATION_DELETE_THRESHOLD) {
                itemsToRestore.put(snapshotEntry.getKey(), snapshotEntry.getValue());
            }
        }

        retrieveItemStateForRollbackPut(itemsToRestore, task, put);
    }

    /**
     * The queue is concurrent because the item GETs complete independently and add to it.
     */
    class RollbackCollectionState extends RestWorkerState {
        ConcurrentLinkedQueue<JsonElement> items = new ConcurrentLinkedQueue<>();
    }

    private void retrieveItemStateForRollbackPut(Map<String, Long> itemsToRestore,
                                                 final CoordinationTask task, final RestOperation put) {
        final RollbackCollectionState rollbackState = new RollbackCollectionState();
        rollbackState.selfLink = parent.getSelfLink();
        rollbackState.kind = RestHelper.makeKind(parent.getUri().getPath(), parent.getStateClass());

        // A PUT with no items is still sent, for example when every snapshot entry was a deletion.
        if (itemsToRestore.isEmpty()) {
            put.setBody(rollbackState);
            progressRollbackStage(RollbackStage.ROLLBACK_STATE, task, put);
            return;
        }

        // The handler fires once after all item GETs. A single failed GET fails the whole
        // rollback.
        RestMultiRequestSender batchSender = RestMultiRequestSender.create(
                new CompletionHandler<Void>() {
                    @Override
                    public void completed(Void operation) {
                        put.setBody(rollbackState);
                        progressRollbackStage(RollbackStage.ROLLBACK_STATE, task, put);
                    }

                    @Override
                    public void failed(Exception ex, Void operation) {
                        failRollback(task, put, ex);
                    }
                }, parent.getLogger());

        for (Map.Entry<String, Long> item : itemsToRestore.entrySet()) {
            // Each item is fetched at the generation recorded in the snapshot, not at its latest
            // generation.
            URI storageUriForItemAtSpecificGen = WellKnownPorts.getStorageQueryUri(item.getKey(), false, item.getValue(),
                    parent.getServer().getStorageUri());

            RestOperation itemGet = RestOperation.create()
                    .setUri(storageUriForItemAtSpecificGen)
                    .setMethod(RestOperation.RestMethod.GET)
                    .setCompletion(new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation operation) {
                            rollbackState.items.add(operation.getParsedBody());
                            batchSender.completed(operation);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            parent.getLogger().severeFmt("Failed get for restore:%s", RestHelper.throwableStackToString(ex));
                            batchSender.failed(ex, operation);
                        }
                    });

            batchSender.add(itemGet);
        }
        batchSender.start();
    }

    /**
     * Restore the state and bypass validation.
     *
     * @param task the task to rollback
     * @param put  the operation to complete once done.
     */
    private void doRollbackStateStage(final CoordinationTask task, final RestOperation put) {
        if (!isParentStateCollection()) {
            parent.getLogger().infoFmt("Sending simple worker PUT, task:%s", task.id);

            // Read before setBody(task) replaces the PUT body with the task.
            JsonElement snapshotState = put.getParsedBody();
            put.setBody(task);
            // The rollback flag on this PUT matches the header comment above: the restore is meant
            // to bypass validation.
            parent.sendPut(RestOperation.create().setParsedBody(snapshotState)
                    .setUri(parent.getUri())
                    .setRollbackRequest(true)
                    .setCompletion(new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation operation) {
                            progressRollbackStage(RollbackStage.DONE, task, put);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            failRollback(task, put, ex);
                        }
                    }));
            return;
        }

        parent.getLogger().infoFmt("Sending collection worker PUT, task:%s", task.id);
        RestOperation putForRollback = RestOperation.create()
                .setUri(parent.getUri())
                .setParsedBody(put.getParsedBody())
                .setRollbackRequest(true)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        // Re-assigning the body clears the rollback state,
                        // so only the active task is sent down when we're done.
                        put.setBody(task);
                        progressRollbackStage(RollbackStage.DONE, task, put);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        failRollback(task, put, ex);
                    }
                });

        parent.sendPut(putForRollback);
    }

    public  CoordinationTask getActiveTask() {
        return this.state.activeTask;
    }

    private void failRollback(CoordinationTask task, RestOperation put, Exception ex) {
        parent.getLogger().severeFmt("Rollback failed for task %s,  with:\n%s", task.id,
                RestHelper.throwableStackToString(ex));

        // PUT is responsible for failing the transaction, just get rid of our pending operations,
        // so we don't do anything in the corrupted state.
        // Iff the PUT hasn't completed.
        if (put.getCompletionCount() > 0) {
            return;
        }

        getAndClearPendingCoordinatedOperations(task);
        put.fail(ex);
    }

    /**
     * Stores the generations response as the snapshot. Its selfLink is replaced with the snapshot
     * link, which is what lets calculateCollectionDifference recognise it later.
     */
    private void saveGenerationSnapShot(final RestOperation put, final CoordinationTask task, RestOperation operation) {
        String stateStorageKey = makeGenerationSnapshotStorageKey(task);
        URI link = RestHelper.buildLocalUriSafe(parent.getServer(), stateStorageKey);
        final URI snapShotSelfLink =  RestHelper.makePublicUri(link);
        JsonObject parentState = operation.getParsedBody().getAsJsonObject();
        parentState.remove("selfLink");
        parentState.addProperty("selfLink", snapShotSelfLink.toString());
        // The snapshot is posted as a new storage record with generation 1.
        parentState.addProperty("generation", 1);

        URI storageUri = parent.getServer().getStorageUri();

        parent.sendPost(RestOperation.create()
                .setParsedBody(parentState)
                .setUri(storageUri)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        put.complete();
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        parent.getLogger().severeFmt("Failed saving snapshot for task %s", snapShotSelfLink);
                        put.fail(ex);
                    }
                }));
    }

    private String makeGenerationSnapshotStorageKey(CoordinationTask task) {
        // The same key is used to save, read and delete a task's snapshot: the worker path plus
        // /coordination/snapshot/<task id>, minus its first character.
        String stateStorageKey = RestHelper.buildUriPath(parent.getUri().getPath(), "/coordination", "snapshot", task.id);
        return stateStorageKey.substring(1);
    }
}
