/*
 * Runs one coordination task as its own worker and moves it through the TaskStage values, using
 * PATCH requests as its only input. onPatch first enrolls any new worker references by PUTting a
 * copy of the task to each worker's /coordination endpoint, or it merges reported validation
 * statuses. checkAndProgressStage then picks the next stage, and the stage handlers send
 * validation, success or rollback PUTs to every enrolled worker. A commit PATCH is parked in
 * pendingCommit and is answered only when the task reaches COMPLETED or finishes rolling back
 * after FAILED. Asynchronous replies re-enter through self PATCHes, so state changes run under
 * this instance's monitor.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CoordinationTask;
import com.f5.rest.common.CoordinationTask.TaskStage;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerHelperCoordinationPutRequest;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class CoordinationTaskHelperWorker extends RestWorker {

    /**
     * Coordinator that created this worker; the delayed DELETE and onDelete both go to it so it
     * can unregister this task.
     */
    private final CoordinatorWorker parent;

    /**
     * Live task state, returned directly by onGet and set to null once a DELETE has been handed to
     * the parent.
     */
    private CoordinationTask task;
    /**
     * The single outstanding commit PATCH; it stays open until doCompletedStage completes it or
     * the rollback countdown fails it.
     */
    private RestOperation pendingCommit;
    /**
     * Pending timer from scheduleThisForDeletion; non-null means a deletion is already scheduled.
     */
    private TimerTask deleteTask;
    /**
     * Thirty minutes in milliseconds (1,800,000), which fits in an int.
     */
    private final static int COMPLETED_TASK_LIFETIME = (int) TimeUnit.MINUTES.toMillis(30);

    public CoordinationTaskHelperWorker(CoordinatorWorker parent, CoordinationTask task) {
        super();
        this.parent = parent;
        this.task = task;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Every task starts at CREATED, whatever stage the POST body carried.
        task.stage = TaskStage.CREATED;

        createLogger();

        // No stored state is loaded for a task, so startup finishes at once with null state and no
        // errors.
        onStartCompleted(null, null, null);
    }

    @Override
    public void onStartCompleted(Object loadedState, Exception storageEx, Exception availabilityEx)
            throws Exception {
        super.onStart(getServer());
    }

    /**
     * Sends the task to newly enrolled workers and counts down their replies. The last reply maps
     * the recorded status to a stage, self-PATCHes that stage, and then answers enrollPatch with
     * the task or fails it.
     */
    private void activateTaskWithWorkers(Set<RestReference> workerReferences,
            final RestOperation enrollPatch) {
        final AtomicInteger remaining = new AtomicInteger(workerReferences.size());
        final RestWorkerHelperCoordinationPutRequest putBody = new RestWorkerHelperCoordinationPutRequest();

        // Workers get a cloned snapshot with workerReferences stripped, so the reference set is
        // never serialized to them.
        putBody.task = (CoordinationTask) RestHelper.clone(this.task, CoordinationTask.class);
        putBody.task.workerReferences = null;
        putBody.coordinationTaskStatusCode = 200;
        RestOperation putForEnlist = RestOperation.create().setBody(putBody);
        // Starts at 200. Only the first non-200 reply is recorded through compareAndSet, while a
        // transport failure overwrites it unconditionally.
        final AtomicInteger statusCode = new AtomicInteger(200);
        final AtomicReference<Throwable> failure = new AtomicReference<>();

        for (final RestReference worker : workerReferences) {
            RestRequestCompletion enlistCompletion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation op) {
                    // Example: replies 200, 202 and 500 in that order record 202 and ignore the
                    // 500, so checkIfDone picks CREATED.
                    if (op.getStatusCode() != 200 && statusCode.compareAndSet(200, op.getStatusCode())) {
                        getLogger().infoFmt("task %s returned status %d",
                                CoordinationTaskHelperWorker.this.task.id, op.getStatusCode());
                    }

                    checkIfDone();
                }

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    getLogger().warningFmt("PUT to enlist worker with task failed to %s - %s",
                            operation.getUri(), RestHelper.throwableStackToString(ex));
                    failure.set(ex);
                    statusCode.set(operation.getStatusCode());
                    checkIfDone();
                }

                private void checkIfDone() {
                    TaskStage stage;
                    // Only the completion that brings the counter to zero goes on; earlier ones
                    // just return.
                    int left = remaining.decrementAndGet();
                    if (left != 0) {
                        return;
                    }

                    // Status of 400 or above gives FAILED, exactly 200 gives UPDATING, and
                    // anything else, such as 202, gives CREATED.
                    if (statusCode.get() >= 400) {
                        stage = TaskStage.FAILED;
                    } else if (statusCode.get() == 200) {
                        stage = TaskStage.UPDATING;
                    } else {
                        stage = TaskStage.CREATED;
                    }

                    final TaskStage finalStage = stage;

                    CoordinationTask updateStageOnly = new CoordinationTask();
                    updateStageOnly.stage = finalStage;

                    // The stage change is sent to this worker's own URI, so onPatch applies it
                    // under the monitor with the normal transition rules before enrollPatch is
                    // answered.
                    final RestOperation selfPatch = RestOperation.create()
                            .setUri(CoordinationTaskHelperWorker.this.getUri())
                            .setBody(updateStageOnly)
                            .setCompletion(new RestRequestCompletion() {
                                @Override
                                public void completed(RestOperation operation) {
                                    if (finalStage == TaskStage.FAILED) {
                                        enrollPatch.fail(failure.get());
                                    } else {
                                        String content = null;
                                        CoordinationTask cloneOfState = null;
                                        // Serializes and clones under the lock so the reply and
                                        // the returned state are the same consistent snapshot.
                                        synchronized (CoordinationTaskHelperWorker.this) {
                                            content = RestOperation
                                                    .toJson(CoordinationTaskHelperWorker.this.task);
                                            cloneOfState = (CoordinationTask) RestHelper.clone(
                                                    CoordinationTaskHelperWorker.this.task,
                                                    CoordinationTask.class);
                                        }
                                        completePatch(enrollPatch, content, cloneOfState);
                                    }
                                }

                                @Override
                                public void failed(Exception ex, RestOperation operation) {
                                    getLogger().warningFmt("Failure self PATCHING: %s",
                                            RestHelper.throwableStackToString(ex));
                                    enrollPatch.fail(ex);
                                }

                            });

                    sendPatch(selfPatch);
                }
            };

            putForEnlist.setUri(RestHelper.extendUriSafe(worker.link, "/coordination"))
                    .setCompletion(enlistCompletion);

            // Each PUT completes through enlistCompletion, which shares the countdown and status
            // holders above.
            sendPut(putForEnlist);
        }
    }

    @Override
    public void onGet(RestOperation get) {
        // Returns the live task object without copying it.
        get.setBody(this.task);
        get.complete();
    }

    @Override
    protected void onDelete(RestOperation delete) {
        // A manual DELETE cancels any pending timed deletion so the parent is not asked twice.
        synchronized (this) {
            if (this.deleteTask != null) {
                this.deleteTask.cancel();
                this.deleteTask = null;
            }
        }

        delete.setBody(this.task);
        // The parent's onDelete unregisters this worker and drops its reference from the
        // coordinator's item list.
        this.parent.onRequest(delete);
        this.task = null;
    }

    @Override
    protected synchronized void onPatch(RestOperation patch) {
        CoordinationTask taskInBody = patch.getTypedBody(CoordinationTask.class);

        // COMPLETED always rejects further patches. FAILED rejects them only once a commit has
        // been seen, so a non-commit failed task still accepts patches, which
        // checkAndProgressStage mostly ignores.
        if ((this.task.stage == TaskStage.COMPLETED)
                || ((this.task.stage == TaskStage.FAILED) && this.task.isCommit)) {
            patch.fail(new IllegalStateException(String.format(
                    "Coordination task:%s already at final stage:%s incoming stage:%s",
                    this.task.id, this.task.stage.toString(), taskInBody.stage.toString())));
            return;
        }

        try {
            TaskStage currentStage = this.task.stage;

            if (taskInBody.isCommit) {
                // Only one commit may wait at a time; a second one fails through the catch below.
                if (this.pendingCommit != null) {
                    throw new IllegalStateException("Commit already pending");
                }

                // The commit PATCH is parked here and not completed at the end of this method.
                this.pendingCommit = patch;
                this.task.isCommit = true;

                if (taskInBody.stage == null) {
                    // Customer did not explicitly specify what role the incoming coordination
                    // update is, so assume its updating or for the enlistment of the coordinator
                    taskInBody.stage = TaskStage.UPDATING;
                }
            }

            boolean forward = true;

            // If this host is coordinating the task, process additional worker references if any.
            if ((taskInBody.workerReferences != null)
                    && (taskInBody.stage == TaskStage.UPDATING)) {
                // A false result means activateTaskWithWorkers now owns completing this patch.
                forward = onEnrollWorkerPatch(patch, taskInBody);
                if (!forward) {
                    // This task (op) has control over request completion
                    return;
                }
            }

            // If this host is coordinating the task, process additional validation stage
            // if there specifications for workers.
            else if ((taskInBody.validationStatusPerWorker != null)
                    && (taskInBody.stage == TaskStage.VALIDATING)) {
                // Merges per-worker validation results before checkAndProgressStage tallies them.
                onPatchWorkerValidationStatus(patch, taskInBody);
            }

            // Make the state transitions
            checkAndProgressStage(taskInBody);

            // Stage handlers run on a real transition or on any commit patch, so a commit that
            // leaves the stage unchanged still re-runs the handler for the current stage.
            if ((currentStage != this.task.stage) || taskInBody.isCommit) {
                switch (this.task.stage) {
                case CREATED:
                    // A move into CREATED, for example STARTED back to CREATED, is stored by
                    // checkAndProgressStage but reported to the caller as a failure.
                    patch.fail(new IllegalArgumentException(
                            "CREATED is not a valid stage to transition to."));
                    return;
                case STARTED:
                case UPDATING:
                    // This is a state of explicit change, nothing else to do.
                    break;
                case VALIDATING:
                    doValidationStage();
                    break;
                case COMPLETED:
                    doCompletedStage();
                    break;
                case FAILED:
                    doFailedStage(taskInBody);
                    break;

                default:
                    getLogger().infoFmt("Unexpected stage:%s", this.task.stage.toString());
                }
            }

            if (currentStage != this.task.stage) {
                getLogger().fineFmt("Transitioning task %s from %s to %s", this.task.id,
                        currentStage, this.task.stage);
            }
            // Commit patches are completed once the task completes or fails.
            if (!taskInBody.isCommit) {
                // Non-commit patches are answered at once with the current task as body and state.
                completePatch(patch, this.task, this.task);
            }
        } catch (Throwable e) {
            // The IllegalArgumentException and IllegalStateException thrown by the transition and
            // enrollment helpers land here and fail the patch.
            getLogger().severe(RestHelper.throwableStackToString(e));
            if (patch != null) {
                patch.fail(e);
            }
        }
    }

    /**
     * The stage state machine: it reads the current stage and the requested stage and commit flag,
     * then stores the next stage. Example: in UPDATING, after a commit has been seen and with at
     * least one worker enrolled, a patch with any stage other than STARTED or FAILED moves the
     * task to VALIDATING.
     */
    private synchronized void checkAndProgressStage(CoordinationTask patch) {
        TaskStage next = null;

        switch (this.task.stage) {
        case CREATED:
            if (patch.stage == TaskStage.STARTED) {
                next = TaskStage.STARTED;
                break;
            }

            // A commit that arrives before any enrollment fails the task straight away.
            if ((patch.stage == TaskStage.UPDATING) && patch.isCommit) {
                String error = "No coordinated operations received prior to commit";
                getLogger().warningFmt(error);
                patch.failure = new IllegalStateException(error);
                next = TaskStage.FAILED;
                break;
            }

            // Any other states allowed, just use the requested stage
            next = patch.stage;

            break;

        case STARTED:
            if (patch.stage == TaskStage.CREATED) {
                next = TaskStage.CREATED;
                break;
            }

            if ((patch.stage == TaskStage.UPDATING) && !patch.isCommit) {
                next = TaskStage.UPDATING;
                break;
            }

            if (patch.stage == TaskStage.FAILED) {
                next = TaskStage.FAILED;
                break;
            }

            // From STARTED only CREATED, non-commit UPDATING or FAILED are allowed; VALIDATING,
            // for example, throws here.
            throw new IllegalArgumentException(String.format(
                    "State engine may not go backwards new requested stage:%s from old:%s",
                    patch.stage, this.task.stage));

        case UPDATING:
            if (patch.stage == TaskStage.STARTED) {
                next = TaskStage.STARTED;
                break;
            }

            if (patch.stage == TaskStage.FAILED) {
                next = TaskStage.FAILED;
                break;
            }

            // A commit with no enrolled workers fails the task; here the failure is stored on the
            // task rather than on the patch.
            if (patch.isCommit && this.task.workerReferences.isEmpty()) {
                this.task.failure = new IllegalStateException(
                        "Received commit patch but no operations have enrolled");
                next = TaskStage.FAILED;
                break;
            }

            if (this.task.isCommit) {
                // UPDATING stage on coordinator is used to indicate that operations are enrolling
                // in the task.
                next = TaskStage.VALIDATING;
                break;
            }

            next = TaskStage.UPDATING;
            break;

        case VALIDATING:
            // A worker-reported failure copies each worker's status into the task, builds one
            // message line per worker, and sets isCommit on the patch body so doFailedStage
            // performs a rollback.
            if (patch.stage == TaskStage.FAILED) {
                StringBuilder error = new StringBuilder();
                if (patch.validationStatusPerWorker != null) {
                    for (Map.Entry<URI, Integer> entry : patch.validationStatusPerWorker
                            .entrySet()) {
                        error.append(String.format(
                                "Worker %s failed validation with status %d\n", entry.getKey(),
                                entry.getValue()));
                        this.task.validationStatusPerWorker.put(entry.getKey(),
                                entry.getValue());
                    }
                }

                patch.failure = new IllegalStateException(error.toString());
                patch.isCommit = true;

                next = TaskStage.FAILED;
                break;
            }

            // Any other patch in VALIDATING lets the collected statuses decide the stage.
            next = checkWorkerValidationProgress();
            break;

        case COMPLETED:
            throw new IllegalArgumentException(
                    String.format("Task %s already in final stage:%s cannot transition to:%s",
                            this.task.id.toString(), this.task.stage, patch.stage));

        case FAILED:
            // A failed task ignores FAILED and UPDATING patches; any other stage falls through
            // with next null and throws.
            if (patch.stage == TaskStage.FAILED) {
                return;
            }

            if (patch.stage == TaskStage.UPDATING) {
                // An UPDATING patch on a failed task leaves the stage unchanged.
                return;
            }

            break;

        default:
            this.getLogger().warningFmt("Invalid stage specified: incoming:%s current:%s",
                    patch.stage, this.task.stage);
            // An unknown current stage is only logged, and the stage stays unchanged.
            next = null;
            return;
        }

        if (next == null) {
            throw new IllegalArgumentException(String.format(
                    "Could not determine new stage:%s from old:%s", patch.stage, this.task.stage));
        }

        if (next == TaskStage.FAILED) {
            this.getLogger().warningFmt("Coordination Task:%s has failed",
                    this.task.id == null ? "null" : this.task.id.toString());
        }

        this.task.stage = next;
    }

    /**
     * Tallies the collected statuses: any value of 400 or above fails the task. Example: with
     * three workers, two entries of 200 keep VALIDATING, and a third 200 gives COMPLETED. Entries
     * are keyed by URI, so a repeated report for the same worker overwrites its status instead of
     * counting twice.
     */
    private synchronized TaskStage checkWorkerValidationProgress() {
        int failedCount = 0;
        int completedCount = 0;

        for (Integer statusCode : this.task.validationStatusPerWorker.values()) {
            if (statusCode >= 400) {
                ++failedCount;
            } else {
                ++completedCount;
            }
        }

        if (failedCount != 0) {
            return TaskStage.FAILED;
        }

        if (completedCount == this.task.workerReferences.size()) {
            return TaskStage.COMPLETED;
        }

        return TaskStage.VALIDATING;
    }

    /**
     * Adds only references not already enrolled and starts activation for those. It returns true
     * when nothing was new, so onPatch continues normally.
     */
    private synchronized boolean onEnrollWorkerPatch(RestOperation patch, CoordinationTask body) {
        Set<RestReference> newWorkers = new HashSet<>();

        for (RestReference workerRef : body.workerReferences) {
            if (!this.task.workerReferences.contains(workerRef)) {
                this.task.workerReferences.add(workerRef);
                newWorkers.add(workerRef);
            }
        }

        if (!newWorkers.isEmpty()) {
            activateTaskWithWorkers(newWorkers, patch);
            return false;
        }

        // Relies on the declaration order of TaskStage; a patch that enrolls no new workers is
        // rejected once the stage is ordered after UPDATING.
        if (this.task.stage.ordinal() > TaskStage.UPDATING.ordinal()) {
            throw new IllegalStateException(
                    "Received operation patch while in validation stage");
        }

        return true;
    }

    /**
     * Only applies while the task is in VALIDATING; at any other stage the report is logged and
     * dropped.
     */
    private synchronized void onPatchWorkerValidationStatus(RestOperation patch,
            CoordinationTask body) {
        // this.task.stage should be VALIDATING

        if (this.task.stage.ordinal() != TaskStage.VALIDATING.ordinal()) {
            this.getLogger().warningFmt(
                    "Received worker validation patch while in stage %s", this.task.stage.toString());
            return;
        }

        for (Map.Entry<URI, Integer> entry : body.validationStatusPerWorker.entrySet()) {
            this.task.validationStatusPerWorker.put(entry.getKey(), entry.getValue());
        }

        // Counts are summed, so a report sent twice adds its validatedOperationCount twice.
        this.task.validatedOperationCount += body.validatedOperationCount;
    }

    private synchronized void doCompletedStage() {
        // Sends a success PUT with no task body to every enrolled worker, then answers the parked
        // commit.
        RestWorkerHelperCoordinationPutRequest put = new RestWorkerHelperCoordinationPutRequest();
        put.coordinationTaskStatusCode = 200;

        RestOperation putOp = RestOperation.create().setBody(put);

        for (RestReference worker : this.task.workerReferences) {
            sendPut(putOp.setUri(RestHelper.extendUriSafe(worker.link, "/coordination")));
        }

        // Clears pendingCommit before completing it so the commit is answered only once.
        RestOperation commit = this.pendingCommit;
        this.pendingCommit = null;

        if (commit != null) {
            commit.complete();
        }

        // Completed tasks remain readable until the timed DELETE removes them.
        scheduleThisForDeletion();
    }

    /**
     * Rolls back only when the failing patch is a commit. A status-400 PUT goes to every worker,
     * and the last reply, whether it succeeded or failed, fails the parked commit with the
     * recorded failure and schedules deletion.
     */
    private void doFailedStage(final CoordinationTask taskInBody) {

        if (!taskInBody.isCommit) {
            // No explicit commit, so no rollback is done
            return;
        }

        getLogger().warningFmt("Coordination task %s (%s) failed, aborting and rolling back",
                this.task.id, this.task.description);

        // We need a countdown per worker to ensure no workers left to abort the task
        final AtomicInteger remaining = new AtomicInteger(this.task.workerReferences.size());
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                checkIfDone();
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                checkIfDone();
            }

            public void checkIfDone() {
                int left = remaining.decrementAndGet();
                if (left > 0) {
                    return;
                }

                RestOperation commit = CoordinationTaskHelperWorker.this.pendingCommit;
                CoordinationTaskHelperWorker.this.pendingCommit = null;
                if (taskInBody.failure == null) {
                    taskInBody.failure = new IllegalStateException(
                            "Task failure, roll back complete");
                }
                commit.fail(taskInBody.failure);
                scheduleThisForDeletion();
            }
        };

        // With no workers, remaining starts at 0 and the direct call takes it to -1, which passes
        // the left > 0 check and fails the commit straight away.
        if (this.task.workerReferences.isEmpty()) {
            // There are no workers to tell to roll back, so just send an error response
            // to the commit PATCH.
            completion.completed(RestOperation.create());
            return;
        }

        RestWorkerHelperCoordinationPutRequest put = new RestWorkerHelperCoordinationPutRequest();
        // The 400 status, with the task attached, tells each worker to abort its part.
        put.coordinationTaskStatusCode = 400;
        put.task = this.task;

        RestOperation putOp = RestOperation.create().setBody(put).setCompletion(completion);
        for (RestReference worker : this.task.workerReferences) {
            sendPut(putOp.setUri(RestHelper.extendUriSafe(worker.link, "/coordination")));
        }
    }

    /**
     * A null validationStatusPerWorker means validation has not started yet. This creates the map
     * and asks each worker to validate; results arrive later as VALIDATING patches.
     */
    private synchronized void doValidationStage() {
        if (this.task.validationStatusPerWorker != null) {
            // already in this stage
            getLogger().warning("Already in validation stage");
            return;
        }

        // A concurrent map is used because request completions write to it outside this worker's
        // lock.
        this.task.validationStatusPerWorker = new ConcurrentHashMap<URI, Integer>();

        RestWorkerHelperCoordinationPutRequest put = new RestWorkerHelperCoordinationPutRequest();
        put.isValidationRequest = true;
        RestOperation sendPut = RestOperation.create().setBody(put);

        for (final RestReference worker : this.task.workerReferences) {
            sendPut.setUri(RestHelper.extendUriSafe(worker.link, "/coordination"));

            sendPut.setCompletion(new RestRequestCompletion() {

                @Override
                public void completed(RestOperation operation) {
                    // Rely on the validation status value to be correct, and check it later
                }

                // A validation request that fails records its HTTP status for that worker and
                // self-PATCHes FAILED, which the VALIDATING branch turns into a rollback.
                @Override
                public void failed(Exception ex, RestOperation operation) {
                    getLogger().warningFmt("Validation request to %s failed with %s", worker.link,
                            operation.getBodyAsString());
                    CoordinationTaskHelperWorker.this.task.validationStatusPerWorker
                            .put(worker.link, operation.getStatusCode());

                    CoordinationTask failedPatch = new CoordinationTask();
                    failedPatch.stage = TaskStage.FAILED;
                    sendPatch(RestOperation.create()
                            .setUri(CoordinationTaskHelperWorker.this.getUri())
                            .setBody(failedPatch));
                }
            });

            sendPut(sendPut);
        }
    }

    /**
     * Idempotent: while a timer is pending, later calls do nothing.
     */
    private synchronized void scheduleThisForDeletion() {
        if (this.deleteTask != null) {
            return;
        }

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Clears the handle before sending, so onDelete finds no timer left to cancel.
                CoordinationTaskHelperWorker.this.deleteTask = null;
                sendDelete(RestOperation.create().setBody(CoordinationTaskHelperWorker.this.task)
                        .setUri(CoordinationTaskHelperWorker.this.parent.getUri()));
            }

        };

        // After the lifetime ends, a DELETE carrying the task goes to the parent, which
        // unregisters this worker.
        this.deleteTask = scheduleTaskOnce(runnable, COMPLETED_TASK_LIFETIME);
    }

}
