package com.f5.rest.workers.task;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.authz.AuthzHelper;
import com.f5.rest.workers.shared.DevicePartitionWorkerHelper;
import com.f5.rest.workers.shared.DevicePartitionWorkerRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

/**
 * Base class for task collections.
 * <p>
 * A task POSTed to the collection is started on its owner host; each successful status update (PUT) of a
 * non-terminal task invokes {@link #processTaskStep} to run the next step. Old task items are purged periodically
 * by a {@link TaskJanitor}.
 * </p>
 */
public abstract
class AbstractTaskCollectionWorker<T extends TaskItemState, V extends CollectionState<T>>
        extends RestCollectionWorker<T, V> {

    /**
     * How the owner of a posted task is chosen.
     * <p>
     * {@link #EXACTLY_ONE}: a task posted without an ownerMachineId is owned by the host receiving the POST.
     * <p>
     * {@link #AT_MOST_ONE}: a task posted without an ownerMachineId gets its owner from the device partition worker.
     * <p>
     * {@link #AT_LEAST_ONE}: like {@link #AT_MOST_ONE}, and in addition tasks that stay unstarted are periodically
     * checked and taken over by the host the device partition worker names.
     **/
    public static
    enum OwnershipMode {
        EXACTLY_ONE,
        AT_MOST_ONE,
        AT_LEAST_ONE
    }

    /**
     * Sets the mode used for task ownership calculation.
     * @param value see enum OwnershipMode
     * @param groupName group name passed to the device partition worker
     */
    public
    void setOwnershipMode(OwnershipMode value, String groupName) {
        this.ownershipMode = value;
        this.groupName = groupName;
    }

    /** How often, in milliseconds, to check for abandoned tasks. */
    public
    void setAbandonedTaskPeriod(int value) {
        this.findAbandonedTaskPeriodMilliSeconds = value;
    }

    /**
     * Holds ids of tasks this host has started and that have not yet reached a terminal state; it
     * keeps a later PUT or PATCH from starting the same task twice.
     */
    private
    Set<UUID> runningTaskSet;
    /**
     * Holds ids whose last status seen by this host was CANCEL_REQUESTED; isCancelRequested reads
     * only this cache.
     */
    private
    Set<UUID>    cancelRequestedTaskSet;
    private OwnershipMode ownershipMode       = OwnershipMode.EXACTLY_ONE;
    private String        groupName;
    /**
     * Default is 60 seconds, or 60000 ms. Because a task must be unstarted at two polls in a row,
     * takeover happens one to two periods after the task was created.
     */
    private int           findAbandonedTaskPeriodMilliSeconds = (int) TimeUnit.SECONDS.toMillis(60);

    /**
     * Counted in DEFAULT_TASK_PURGE_PERIOD_UNIT, so the default is one day, or 86400000 ms.
     */
    public static final long DEFAULT_TASK_PURGE_PERIOD = 1;

    public AbstractTaskCollectionWorker(Class<T> itemClass, Class<V>  collectionClass) {
        super(itemClass, collectionClass);
    }

    @Override
    public
    void onStart (RestServer server) throws Exception {
        // The full collection state is needed on start to rebuild the task caches
        setFullStateRequiredOnStart(true);
        // Calling completeStart leads to onStartCompleted, which receives the loaded collection
        // state.
        completeStart(null);
    }

    @Override
    protected
    void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {

        // Relies on the full state being loaded, because items is read below.
        V collectionState = (V) state;

        // The caches must exist before the loop below and before any request callback touches
        // them.
        runningTaskSet = new ConcurrentSkipListSet<>();
        cancelRequestedTaskSet = new ConcurrentSkipListSet<>();
        unstartedTaskSet = new ConcurrentSkipListSet<>();

        // The poller first runs only after one period, so the loop below fills unstartedTaskSet
        // before the first check.
        startAbandonedTaskPoller();
        // rebuild the caches from the stored tasks and start the ones owned by this host
        for (T taskItem : collectionState.items) {
            updateCacheAndStartTask(taskItem);
        }
        super.onStartCompleted(state, stateLoadEx, availabilityEx);

        // Start the task 'janitor' that will clean out old task instances
        scheduleTaskJanitor();
    }

    @Override
    public
    void onPost(RestOperation postRequest) {
        T taskItem = postRequest.getTypedBody(this.itemClass);
        taskItem.userReference = postRequest.getAuthUserReference();
        taskItem.identityReferences = postRequest.getAuthIdentityReferences();
        // An empty list is stored as null, so preventAuthChange treats an empty list and no list
        // as the same unchanged value.
        if (taskItem.identityReferences != null && taskItem.identityReferences.isEmpty()) {
            taskItem.identityReferences = null;
        }

        if (taskItem.status == null) {
            taskItem.status = TaskItemState.Status.CREATED;
        }

        // In the other modes, a missing owner is left null and is resolved asynchronously below.
        if (taskItem.ownerMachineId == null && (this.ownershipMode == OwnershipMode.EXACTLY_ONE)) {
            taskItem.ownerMachineId = WellKnownPorts.getMachineId();
        }

        // validate task request - it may not be for us
        if ((taskItem.ownerMachineId == null) || (taskItem.ownerMachineId.equals(WellKnownPorts.getMachineId()))) {
            try {
                validateTaskRequest(taskItem);
            } catch (Exception exception) {
                postRequest.fail(exception);
                return;
            }
        }

        if (taskItem.ownerMachineId != null) {
            // Owner already known - complete the POST
            postRequest.setBody(taskItem);
            postRequest.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
            completePost(postRequest);
            return;
        }

        // Unassigned task, need to calculate the owner asynchronously
        CompletionHandler<UUID> ownerCompletion = new CompletionHandler<UUID>() {
            @Override
            public
            void completed(UUID ownerMachineId) {
                // The status is forced back to CREATED, so a task that gets its owner this way
                // always goes through startTask.
                taskItem.status = TaskItemState.Status.CREATED;
                taskItem.ownerMachineId = ownerMachineId;
                postRequest.setBody(taskItem);
                postRequest.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
                completePost(postRequest);
            }
            @Override
            public
            void failed(Exception exception, UUID ownerMachineId) {
                postRequest.fail(exception);
            }
        };
        calculateOwnerMachineId(taskItem, ownerCompletion);
    }

    /**
     * Calculate who should own this task instance.
     * <p>
     * This does everything asynchronously - calls the device partition worker, and derives the owner based on item id.
     * @param taskItem holds the item state
     * @param ownerCompletion used to pass the result of the async call.
     */
    protected
    void calculateOwnerMachineId(T taskItem, CompletionHandler<UUID> ownerCompletion) {
        RestRequestCompletion restCompletion = new RestRequestCompletion() {
            @Override
            public
            void completed(RestOperation operation) {

                // The owner is derived from the task id alone, so the same id always gets the same
                // answer from the same partition state.
                UUID ownerMachineId = DevicePartitionWorkerHelper.getOwnerMachineId(operation);
                ownerCompletion.completed(ownerMachineId);
            }
            @Override
            public
            void failed(Exception exception, RestOperation operation) {
                ownerCompletion.failed (exception, null);
            }
        };

        // Calculate who should run the task based on item id - we don't use the attached ownerMachineId, since that's just the request
        DevicePartitionWorkerRequest body = new DevicePartitionWorkerRequest();
        // Requires taskItem.id to be set. The ownerMachineId already on the item is ignored.
        body.groupName = groupName;
        body.item      = taskItem.id.toString();

        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri("shared/device-partition"))
                .setBody(body)
                .setCompletion(restCompletion);

        this.sendPost(request);

    }

    /**
     * Override this method to specify any validation the subclass requires before the task is started
     * @param taskItem The task that is being validated
     * @throws Exception Throw for any invalid state
     */
    public abstract
    void validateTaskRequest(T taskItem) throws Exception;

    @Override
    public
    void onPostCompleted(RestOperation request) {
        // The request is completed before the task starts, so the POST response does not wait on
        // the first status update.
        request.complete();
        T taskItem = request.getTypedBody(this.itemClass);
        updateCacheAndStartTask(taskItem);
    }

    private
    void updateCacheAndStartTask(T taskItem) {
        // An item with no status leaves every cache unchanged.
        if (taskItem.status == null) {
            return;
        }

        if (taskItem.status == TaskItemState.Status.CREATED) {
            unstartedTaskSet.add(taskItem.id);
        } else {
            unstartedTaskSet.remove(taskItem.id);
        }

        if (taskItem.status == TaskItemState.Status.CANCEL_REQUESTED) {
            cancelRequestedTaskSet.add(taskItem.id);
        } else {
            cancelRequestedTaskSet.remove(taskItem.id);
        }

        if (taskItem.status.isTerminalState()) {
            // task is done - remove from cached running set of tasks
            runningTaskSet.remove(taskItem.id);
            return;
        }

        // Every accepted PUT or PATCH comes back here. This check is what stops status updates
        // from restarting a running task.
        if (this.runningTaskSet.contains(taskItem.id)) {
            // already running on this host
            return;
        }

        // Give each task to its owner host to start
        if ((taskItem.ownerMachineId != null) && taskItem.ownerMachineId.equals(WellKnownPorts.getMachineId())) {
            this.runningTaskSet.add(taskItem.id);
            this.startTask(taskItem);
        }
    }

    /**
     * Start a task by setting its initial state. This function can be overridden to reset initial state.
     */
    protected
    void startTask(T taskItem) {
        taskItem.status = TaskItemState.Status.STARTED;
        // An existing startTime is kept, so a task started again keeps its first start time.
        if (taskItem.startTime == null) {
            taskItem.startTime = new Date();
        }
        // The PUT's completion calls processTaskStep, which begins the first unit of work.
        sendStatusUpdate(taskItem, null);
    }

    /**
     * Do a unit of work on this task. Invoked after each successful status update of a task that is not in a
     * terminal state; an exception thrown here fails the task.
     */
    public abstract
    void processTaskStep(T taskItem, Object userData);

    public
    void sendStatusUpdate(T taskItem) {
        sendStatusUpdate(taskItem, null);
    }

    public
    void sendStatusUpdate(T taskItem, Object userData) {
        // Cleared before every status PUT.
        taskItem.generation = 0;
        // endTime is set only once, at the first terminal update. Later terminal updates keep it.
        if (taskItem.status.isTerminalState() && taskItem.endTime == null) {
            taskItem.endTime = new Date();
        }
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public
            void completed(RestOperation request) {
                // Uses the stored body returned by the PUT, not the object that was sent.
                T taskItem = request.getTypedBody(itemClass);
                try {
                    if (!taskItem.status.isTerminalState()) {
                        // Terminal tasks get no further step. Because failTask sets FAILED, a
                        // failing step cannot loop.
                        processTaskStep(taskItem, userData);
                    }
                } catch (Exception exception) {
                    // an exception in the task step fails the task and is stored in its state
                    failTask(taskItem, RestHelper.throwableStackToString(exception));
                }
            }

            @Override
            public
            void failed(Exception exception, RestOperation request) {
                // The task keeps its previous stored status. No step follows.
                getLogger().severeFmt("Failed to update task %s: %s", taskItem.id,
                        RestHelper.throwableStackToString(exception));
            }
        };


        // The status PUT goes through onPut, so it must carry the same userReference and
        // identityReferences as the stored item.
        RestOperation request = makeAuthorizedRequest(taskItem)
                .setUri(this.getUri())
                .setBody(taskItem)
                .setCompletion(completion);

        sendPut(request);
    }

    /**
     * Marks the task as failed with the given error message and stores the new status.
     */
    protected
    void failTask(T taskItem, String errorMessage) {
        taskItem.status = TaskItemState.Status.FAILED;
        taskItem.errorMessage = errorMessage;
        sendStatusUpdate(taskItem);
    }

    public
    boolean isCancelRequested(UUID taskId) {
        return cancelRequestedTaskSet.contains(taskId);
    }

    @Override
    public
    void onDelete (RestOperation deleteRequest) {
        T taskItem = deleteRequest.getTypedBody (this.itemClass);
        if (taskItem == null || taskItem.id == null) {
            deleteRequest.fail(new IllegalArgumentException("Must specify task id for delete"));
            return;
        }
        loadChildResourceState(taskItem.id.toString(), new RestRequestCompletion() {
            @Override
            public
            void completed(RestOperation operation) {
                T taskItem = operation.getTypedBody(AbstractTaskCollectionWorker.this.itemClass);
                // Only running tasks are refused. A task with null status can be deleted.
                if (taskItem.status != null && taskItem.status.isRunningState()) {
                    deleteRequest.fail(new IllegalArgumentException("Cannot delete a running task"));
                    return;
                }

                // Cache entries are removed before the item is deleted from storage.
                deleteTaskFromCache(taskItem.id);
                completeDelete(deleteRequest);
            }

            @Override
            public
            void failed(Exception exception, RestOperation operation) {
                deleteRequest.fail(exception);
            }
        });
    }

    @Override
    public void onDeleteCompleted(RestOperation deleteRequest) {
        deleteRequest.complete();
    }
    private
    void deleteTaskFromCache(UUID id) {
        this.runningTaskSet.remove(id);
        this.cancelRequestedTaskSet.remove(id);
        this.unstartedTaskSet.remove(id);
    }

    @Override
    public
    void onPatch(RestOperation patchRequest) {
        RestCollectionMergeResult<T> mergeResult = getMergeResultFromRequest(patchRequest);
        try {
            // The merged result is compared, so a PATCH that leaves out the auth fields passes.
            preventAuthChange(mergeResult.storageState, mergeResult.mergedState);
        } catch (Exception ex) {
            patchRequest.fail(ex);
            return;
        }
        completePatch(patchRequest);
    }

    @Override
    public
    void onPatchCompleted(RestOperation request) {
        request.complete();
        T taskItem = request.getTypedBody(this.itemClass);
        updateCacheAndStartTask(taskItem);
    }

    @Override
    public
    void onPut(RestOperation putRequest) {
        final T taskItem = putRequest.getTypedBody(this.itemClass);
        loadChildResourceState(taskItem.id.toString(), new RestRequestCompletion() {
            @Override
            public
            void completed(RestOperation operation) {
                T storageState = operation.getTypedBody(AbstractTaskCollectionWorker.this.itemClass);
                try {
                    // Compares the full PUT body with the stored item. Sending null for a field
                    // that is stored counts as a change.
                    preventAuthChange(storageState, taskItem);
                } catch (Exception ex) {
                    putRequest.fail(ex);
                    return;
                }
                completePut(putRequest);
            }
            @Override
            public
            void failed(Exception ex, RestOperation operation) {
                putRequest.fail(ex);
            }
        });
    }

    @Override
    public
    void onPutCompleted(RestOperation request) {
        request.complete();
        T taskItem = request.getTypedBody(this.itemClass);
        updateCacheAndStartTask(taskItem);
    }

    private
    void preventAuthChange(T storageState, T clientState) throws Exception {

        // prevent auth change
        {
            boolean isChanged = false;
            // Two nulls count as unchanged.
            if (clientState.userReference == null) {
                isChanged = (storageState.userReference != null);
            } else {
                isChanged = !clientState.userReference.equals(storageState.userReference);
            }

            if (isChanged) {
                throw new Exception("Cannot change userReference.");
            }
        }

        {
            boolean isChanged = false;
            if (clientState.identityReferences == null) {
                isChanged = (storageState.identityReferences != null);
            } else if (storageState.identityReferences == null) {
                isChanged = true;
            } else {
                // Order is ignored: [a, b] and [b, a] count as unchanged.
                int size = clientState.identityReferences.size();
                isChanged = (size != storageState.identityReferences.size() ||
                             !clientState.identityReferences.containsAll(storageState.identityReferences));
                if (isChanged) {
                    getLogger().fineFmt("client: %s storage: %s",
                            RestHelper.toJsonNoHtmlEscaping(clientState.identityReferences),
                            RestHelper.toJsonNoHtmlEscaping(storageState.identityReferences)
                    );
                }
            }

            if (isChanged) {
                throw new Exception("Cannot change identityReferences.");
            }
        }
    }

    private
    void scheduleTaskJanitor() {
        Runnable taskJanitorRunnable = new Runnable() {
            @Override
            public
            void run() {
                TaskJanitor taskJanitor = new TaskJanitor(getUri(), collectionClass, getTaskPurgeRule());
                taskJanitor.cleanUp();
            }
        };
        // The janitor runs first after one full period, not at start.
        scheduleTask (taskJanitorRunnable, false, getTaskPurgePeriodInMillis(), getTaskPurgePeriodInMillis(), -1);
    }

    /**
     * Override this to set how often you want to run your task 'janitor' - the system task that purges old task items
     * @return How often, in milliseconds, to run the task item 'janitor'
     */
    protected
    int getTaskPurgePeriodInMillis() {
        // The result is cast to int, so an override must return less than Integer.MAX_VALUE ms,
        // which is about 24.8 days.
        return (int) DEFAULT_TASK_PURGE_PERIOD_UNIT.toMillis(DEFAULT_TASK_PURGE_PERIOD);
    }

    public static final TimeUnit DEFAULT_TASK_PURGE_PERIOD_UNIT = TimeUnit.DAYS;

    /**
     * Override this to set the rule to determine when the task item 'janitor' is to purge a given task item.
     * By default, items not updated for seven days are purged.
     */
    protected
    TaskPurgeRule getTaskPurgeRule() {
        return new TaskPurgeRule() {
            @Override
            public
            boolean isToPurge(TaskItemState taskItem) {
                // Seven days is 604800000000 microseconds.
                long cutoffTimeMicros = RestHelper.getNowMicrosUtc() - TimeUnit.DAYS.toMicros(7);
                return taskItem.lastUpdateMicros < cutoffTimeMicros;
            }
        };
    }

    private
    void startAbandonedTaskPoller() {
        // The mode is read only here at start, so setOwnershipMode must be called before the
        // worker starts.
        if (this.ownershipMode != OwnershipMode.AT_LEAST_ONE) {
            // abandoned tasks are only looked for in AT_LEAST_ONE mode
            return;
        }
        previousUnstartedTaskSet = new TreeSet<>();
        scheduleAbandonedTaskPoller();
    }

    private
    void scheduleAbandonedTaskPoller() {
        Runnable findTask = new Runnable() {
            @Override
            public
            void run() {
                findAbandonedTasks();
            }
        };
        // This is a one-shot timer. The poller schedules itself again only after a full pass
        // finishes, so passes never overlap. The period is read at each scheduling, so
        // setAbandonedTaskPeriod takes effect at the next pass.
        findAbandonedTask = scheduleTaskOnce(findTask, findAbandonedTaskPeriodMilliSeconds);
    }

    private
    void findAbandonedTasks() {
        // NOTE: entries will be added concurrently as other threads process task items. At the
        // end of this method we recreate the "previous" set from scratch, so we don't
        // have to *maintain* an in-sync "previous" set as we go through the processing.

        List<UUID> abandonedTasks = new ArrayList<>(this.unstartedTaskSet.size());
        for (UUID taskId : this.unstartedTaskSet) {
            // if this task was already unstarted at the previous check, consider it abandoned
            if (previousUnstartedTaskSet.contains(taskId)) {
                abandonedTasks.add(taskId);
            }
        }

        // The previous set is rebuilt from a snapshot of the current unstarted set. An id added
        // during this pass is first judged at the next pass.
        previousUnstartedTaskSet.clear();
        previousUnstartedTaskSet.addAll(this.unstartedTaskSet);

        // Every abandoned task must call completedPending exactly once. If any path skips it,
        // completedAll never fires and polling stops for good.
        int pendingCount = 1 + abandonedTasks.size(); // start with a 'dummy' pending request
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(pendingCount) {
            @Override
            public
            void completedAll() {
                scheduleAbandonedTaskPoller();

            }
        };
        for (UUID taskId : abandonedTasks) {
            processAbandonedTask(taskId, multiCompletion);
        }
        // Completes the dummy count. With no abandoned tasks (count 1), this call alone
        // reschedules the poller.
        multiCompletion.completedPending(); // dummy request to allow multi completion to complete
    }

    private
    void processAbandonedTask(final UUID taskId, final RestRequestMultiCompletion mc) {
        getLogger().fineFmt("probably abandoned task: %s", taskId);
        loadChildResourceState(taskId.toString(), new RestRequestCompletion() {
            @Override
            public
            void completed(RestOperation operation) {
                T taskItem = operation.getTypedBody(AbstractTaskCollectionWorker.this.itemClass);
                processAbandonedTask(taskItem, mc);
            }
            @Override
            public
            void failed(Exception exception, RestOperation operation) {
                // A failure is acted on only if the id is still cached as unstarted. An id that
                // was started or deleted meanwhile is left alone.
                if (unstartedTaskSet.contains(taskId)) {
                    // the task could not be loaded - log it and drop it from the cache
                    getLogger().warningFmt("unexpected failure processing task %s: %s", taskId,
                            RestHelper.throwableStackToString(exception));
                    deleteTaskFromCache(taskId);
                }
                mc.completedPending();
            }
        });
    }

    private
    void processAbandonedTask(final T taskItem, final RestRequestMultiCompletion mc) {
        // The cached set may be stale, so the status is checked again against the stored item.
        if (taskItem.status != TaskItemState.Status.CREATED) {
            mc.completedPending();
            return;
        }

        // A local task is not taken over again, so it stays unstarted here.
        if ((taskItem.ownerMachineId != null) && taskItem.ownerMachineId.equals(WellKnownPorts.getMachineId())) {
            // This should never occur, and would typically indicate a coding error in one or
            // more task implementations
            getLogger().warningFmt("Task %s owned by this host, but stuck in %s status!",
                    taskItem.id,
                    taskItem.status);
            mc.completedPending();
            return;
        }

        getLogger().infoFmt("Task %s abandoned by %s.", taskItem.id, taskItem.ownerMachineId);

        CompletionHandler<UUID> ownerCompletion = new CompletionHandler<UUID>() {
            @Override
            public
            void completed(UUID ownerMachineId) {
                // A null owner, or any other host, leaves the task untouched until a later pass.
                if (ownerMachineId != null && ownerMachineId.equals(WellKnownPorts.getMachineId())) {
                    takeOwnershipOfTask(taskItem, mc);
                } else {
                    mc.completedPending();
                }
            }
            @Override
            public
            void failed(Exception exception, UUID ownerMachineId) {
                getLogger().fineFmt("Task %s not owned: %s", taskItem.id, exception);
                mc.completedPending();
            }
        };
        calculateOwnerMachineId(taskItem, ownerCompletion);
    }

    private
    void takeOwnershipOfTask(final T taskItem, final RestRequestMultiCompletion mc) {
        // Store this host as the owner; the task is started once the PUT completes
        taskItem.ownerMachineId = WellKnownPorts.getMachineId();
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public
            void completed(RestOperation request) {
                // Completes once the owner is stored. Starting the task happens in onPutCompleted
                // and is not awaited here.
                mc.completedPending();
            }
            @Override
            public
            void failed(Exception exception, RestOperation request) {
                getLogger().infoFmt("Failed to take ownership of task %s: %s", taskItem.id,
                        RestHelper.throwableStackToString(exception));
                mc.completedPending();
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.extendUriSafe(this.getUri (), taskItem.id.toString()))
                .setBody(taskItem)
                .setCompletion(completion);

        sendPut(request);
    }

    @Override
    public
    void onShutdown() {

        // Only the poller timer is cancelled here. The field is null when the mode is not
        // AT_LEAST_ONE.
        if (findAbandonedTask != null) {
            findAbandonedTask.cancel();
            findAbandonedTask = null;
        }

        super.onShutdown();
    }

    protected
    RestOperation makeAuthorizedRequest(T taskItem) {
        return AuthzHelper.makeAuthorizedRequest(taskItem);
    }

    /**
     * Holds ids whose last status seen by this host was CREATED. This is the input to abandoned
     * task detection.
     */
    private
    Set<UUID>  unstartedTaskSet;
    /**
     * Snapshot of unstartedTaskSet taken at the previous poll. It is used only by the poller
     * thread.
     */
    private
    Set<UUID>  previousUnstartedTaskSet;
    private
    TimerTask  findAbandonedTask;
}
