/*
 * Runs a REST collection of task items in which each POSTed item gets its own child task worker
 * that does the actual work, registered at the item's path plus the "worker" suffix. A POST flows
 * from onPost through an owner choice set by the ownership mode to startTask. startTask registers
 * the worker, waits until it is available, subscribes to its notifications and posts the start
 * parameters to it. Worker notifications come back through processNotification as self-PUTs, which
 * onPut accepts only when their taskWorkerGeneration is newer than the stored one. PATCH and
 * DELETE are forwarded or guarded the same way, and static helpers push status updates with
 * retries or poll a task until it finishes. In AT_LEAST_ONE mode a timer-driven poller finds tasks
 * left in CREATED for two poll cycles and tries to take them over.
 */
package com.f5.rest.workers.task;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestErrorResponse;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestThreadManager;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.authz.AuthzHelper;
import com.f5.rest.workers.shared.DevicePartitionWorkerHelper;
import com.f5.rest.workers.shared.DevicePartitionWorkerRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * A worker that accepts posts to create a task. Each post starts a sub task, a worker that actually performs the task.
 *
 * <p>The task worker is instantiated from the worker class given to the constructor,
 * or by an override of createTaskWorker().
 * @param <T> The task state type, which extends TaskItemState
 * @param <V> The collection state type, which extends CollectionState
 * @param <U> The task worker type, which extends RestWorker
 *
 */
public class TaskCollectionWorker<T extends TaskItemState, V extends CollectionState<T>, U extends RestWorker>
        extends RestCollectionWorker<T, V> {

    /**
     * Poll interval of the abandoned task poller, in milliseconds; the default is 60 000. It is
     * not final so setAbandonedTaskPeriod can change it, and it is read each time the poller is
     * rescheduled.
     */
    private int FIND_ABANDONED_TASK_PERIOD = (int) TimeUnit.SECONDS.toMillis(60);

    /**
     * Decides which host starts a task. When no mode is set (the field stays null), every host
     * that handles the task starts it itself.
     */
    public static enum OwnershipMode {
        /**
        * The host receiving the POST takes ownership of the new task and starts it directly.
        */
        EXACTLY_ONE,

        /**
        * An owner is selected through the device partition worker; the owner starts the task.
        */
        AT_MOST_ONE,

        /**
        * Like AT_MOST_ONE; in addition, tasks that stay unstarted are picked up by the abandoned task poller.
        */
        AT_LEAST_ONE
    };

    /**
     * Together with the unit below, this gives one day, which getTaskPurgePeriodInMillis turns
     * into 86 400 000 ms.
     */
    public static final long DEFAULT_TASK_PURGE_PERIOD = 1;
    public static final TimeUnit DEFAULT_TASK_PURGE_PERIOD_UNIT = TimeUnit.DAYS;

    /**
     * Class that createTaskWorker instantiates through its no-argument constructor, once per
     * started task.
     */
    private final Class<U> workerClass;
    /**
     * Appended to an item's child path to form its task worker's path. startTask, onDelete,
     * patchTask and processNotification all build the worker path this way, so they must agree on
     * it.
     */
    public static final String WORKER_HELPER_SUFFIX = "worker";

    /**
     * When true, startTask subscribes to each new task worker so that the worker's POST and PUT
     * notifications are copied into the stored task item.
     */
    private boolean isTaskItemAutoUpdated = true;

    /**
     * Null means no ownership at all. Set it with setOwnershipMode before start, because
     * onStartCompleted reads it to decide whether the abandoned task poller runs.
     */
    private OwnershipMode ownershipMode;
    /**
     * Sent to the device partition worker when an owner is selected and when ownership is checked;
     * only used in AT_MOST_ONE and AT_LEAST_ONE.
     */
    private String groupName;

    /**
     * Subscription URI per task id, kept so onDelete can cancel the subscription. An entry is
     * added only after a successful subscribe and removed only after a successful unsubscribe.
     */
    private final Map<UUID, URI> taskSubscriptions = new ConcurrentHashMap<UUID, URI>();
    /**
     * Ids of tasks whose start POST reply is handled directly by startTask. processNotification
     * drops the first POST notification for such an id and removes the id, so later POST
     * notifications are applied again.
     */
    private final Set<UUID> ignorePostNotificationSet = new ConcurrentSkipListSet<UUID>();

    /**
    * ownershipMode == AT_LEAST_ONE only
    *
    * Tasks are added to this set while their status is CREATED and removed once their status changes.
    */
    private Set<UUID> unstartedTaskSet;

    /**
    * Abandoned tasks are determined by a rule that a task is unstarted for two consecutive poll cycles.
    * This set records the previous poll cycle's unstarted tasks.
    */
    private Set<UUID> previousUnstartedTaskSet;

    /**
     * Handle to the pending one-shot poller run; it is replaced at every reschedule and cancelled
     * in onShutdown.
     */
    private TimerTask findAbandonedTask;

    /**
     * Instantiates a new task collection worker.
     *
     * @param itemClass item class (task state type)
     * @param collectionClass collection class
     * @param workerClass worker class
     */
    public TaskCollectionWorker(Class<T> itemClass, Class<V> collectionClass, Class<U> workerClass) {
        super(itemClass, collectionClass);
        // Asks for the full collection state at start, since onStartCompleted casts the loaded
        // state to V and walks its items to restart owned tasks.
        setFullStateRequiredOnStart(true);
        this.workerClass = workerClass;
    }

    /**
     * Call this before onStart().
     * @param ownershipMode
     * @param groupName
     */
    public void setOwnershipMode(OwnershipMode ownershipMode, String groupName) {
        // Read by onPost, onPatch, the completion callbacks and onStartCompleted, so both values
        // should be set before the worker starts.
        this.ownershipMode = ownershipMode;
        this.groupName = groupName;
    }

    /**
     * Call this before onStart().
     * @param period milliseconds
     */
    public void setAbandonedTaskPeriod(int period) {
        // Because the first poller run is scheduled in onStartCompleted, a value set before start
        // also controls the first wait.
        this.FIND_ABANDONED_TASK_PERIOD = period;
    }


    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx)
                                                                                      throws Exception {
        @SuppressWarnings("unchecked")
        V startingState = (V) state;

        // The poller is started before the loop because startAbandonedTaskPoller creates
        // unstartedTaskSet; without it, updateTaskInCache would skip the CREATED tasks loaded at
        // start and they would never be found as abandoned.
        startAbandonedTaskPoller();

        // make sure tasks we own are running
        for (T taskParams : startingState.items) {
            updateTaskInCache(taskParams);
            // A null request makes startTask only register the worker and subscribe to it: no
            // start POST is sent to the worker, and any failure is stored as FAILED through a
            // self-PUT.
            if (isTaskRunnableOnLocalhost(taskParams)) {
                startTask(taskParams, null);
            }
        }

        // The superclass completion runs only after every runnable loaded task has had its worker
        // registered.
        super.onStartCompleted(state, stateLoadEx, availabilityEx);

        // By default the task janitor runs once a day, purging the tasks selected
        // by getTaskPurgeRule().
        //
        // Subclasses may override the getTaskPurgePeriodInMillis() method to
        // provide a different schedule.
        Runnable taskPurgeRunnable = new Runnable() {
            @Override
            public void run() {
                // A new janitor is built on every run with the collection URI, the collection
                // class and the current purge rule, so getTaskPurgeRule is consulted each time the
                // purge runs.
                TaskJanitor taskJanitor = new TaskJanitor(TaskCollectionWorker.super.getUri(),
                                                          TaskCollectionWorker.this.collectionClass,
                                                          getTaskPurgeRule());
                taskJanitor.cleanUp();
            }
        };
        // The same period is used as the first delay and as the repeat interval, cast to int. One
        // day is 86 400 000 ms, which fits; an override must stay below Integer.MAX_VALUE ms,
        // about 24.8 days.
        super.scheduleTask(taskPurgeRunnable, false, (int)getTaskPurgePeriodInMillis(),
                           (int)getTaskPurgePeriodInMillis(), -1);
    }

    /**
     * Returns false for any task in a terminal status. Otherwise it returns true for every task
     * when there is no ownership mode, and only for tasks whose ownerMachineId equals this
     * machine's id when there is one. A null status counts as not terminal.
     */
    private boolean isTaskRunnableOnLocalhost(T taskParams) {
        if (taskParams.status != null && taskParams.status.isTerminalState()) {
            return false;
        } else if (ownershipMode == null) {
            // If there's no ownership, all are running
            return true;
        } else {
            return taskParams.ownerMachineId != null
                    && taskParams.ownerMachineId.equals(WellKnownPorts.getMachineId());
        }
    }

    @Override
    public void onPost(RestOperation request) {
        @SuppressWarnings("unchecked")
        T startParams = request.getTypedBody(this.itemClass);

        // 202 Accepted
        request.setStatusCode(202);

        // An authenticated caller always overrides any user and identities given in the body, so
        // the task runs as that caller. Otherwise values in the body are kept, and only empty
        // fields are filled from the request.
        if (request.getAuthUserReference() != null) {
            // The task runs as the user who made the request.
            startParams.userReference = request.getAuthUserReference();
            startParams.identityReferences = request.getAuthIdentityReferences();
        } else {
            if (startParams.userReference == null) {
                startParams.userReference = request.getAuthUserReference();
            }

            // A null or empty identity list counts as missing here.
            if ((startParams.identityReferences == null) || startParams.identityReferences.isEmpty()) {
                startParams.identityReferences = request.getAuthIdentityReferences();
            }
        }

        // No mode starts the task at once. A body that already names an owner is completed
        // unchanged, and onPostCompleted then decides whether to start it. EXACTLY_ONE claims the
        // task for this host before starting it. AT_MOST_ONE and AT_LEAST_ONE ask the device
        // partition worker for an owner first.
        if (this.ownershipMode == null) {
            startTask(startParams, request);
        } else if (startParams.ownerMachineId != null) {
            // There's an owner...complete immediately.
            completePost(request);
        } else if (ownershipMode == OwnershipMode.EXACTLY_ONE) {
            startParams.ownerMachineId = WellKnownPorts.getMachineId();
            startTask(startParams, request);
        } else {
            selectOwnerAndCompleteRequest(startParams, request);
        }
    }


    /**
     * Starts a task worker. The default flow does the following:
     * <ol>
     * <li>Instantiate and register a task worker</li>
     * <li>Wait for the new task worker to become available</li>
     * <li>Subscribe to the task worker's notifications, if auto update is enabled</li>
     * <li>Send a POST with the start parameters to the task worker</li>
     * <li>Complete the request with the status reported by the task worker</li>
     * </ol>
     * This can be overridden if a different start task flow is required.
     *
     * @param startParams the start parameters
     * @param request the request
     */
    protected void startTask(final T startParams, final RestOperation request) {
        // Passes isPostCompleted as false, so the worker's reply completes this request instead of
        // going through a self-PUT.
        startTask(startParams, request, false);
    }

    /**
     * Modify the default task purge period, which is DEFAULT_TASK_PURGE_PERIOD and
     * DEFAULT_TASK_PURGE_PERIOD_UNIT.
     */
    protected long getTaskPurgePeriodInMillis() {
        // With the defaults this is TimeUnit.DAYS.toMillis(1) = 86 400 000.
        return DEFAULT_TASK_PURGE_PERIOD_UNIT.toMillis(DEFAULT_TASK_PURGE_PERIOD);
    }

    /**
     * Override this to provide a task purge rule different from the default.
     *
     * The default implementation purges tasks 7 days after their last update.
     */
    protected TaskPurgeRule getTaskPurgeRule() {
        // A new rule object is returned on every call; the janitor asks it about each task item.
        return new TaskPurgeRule() {

            public boolean isToPurge(TaskItemState taskItem) {
                // 7 days
                return isToPurgeByAgeInSeconds(taskItem.lastUpdateMicros,
                                               TimeUnit.DAYS.toSeconds(7));
            }

        };
    }

    /**
     * isPostCompleted true means the POST has already been answered, as in the owner flow or an
     * abandoned task takeover, so the outcome is stored by self-PUT. false means the outcome
     * completes or fails the request itself.
     */
    private void startTask(final T startParams, final RestOperation request,
                           final boolean isPostCompleted) {
        // For a task id X the worker lives at the collection child path X/worker.
        String workerUriPath = makeChildPath(startParams.id.toString(), WORKER_HELPER_SUFFIX);
        // If creating or registering the worker throws, the failure goes through startTaskFailed
        // and no availability monitor is started.
        try {
            final U worker = createTaskWorker();
            this.getServer().registerWorkerUri(workerUriPath, worker);
        } catch (Exception ex) {
            startTaskFailed(startParams, request, isPostCompleted, ex);
            return;
        }

        final URI workerUri = RestHelper.buildLocalUriSafe(this.getServer(), workerUriPath);

        // The monitor calls the handler below once the new worker is available, or calls its
        // failed method if it never becomes available.
        RestAvailabilityMonitor monitor = createAvailabilityMonitor(workerUri);

        monitor.setAllAvailableCompletion(new CompletionHandler<Void>() {

            @Override
            public void completed(Void placeholder) {

                // The subscription is made before the start POST is sent, so notifications the
                // worker emits while handling that POST reach processNotification.
                if (isTaskItemAutoUpdated) {
                    // join its notification channel
                    subscribeToTaskWorker(startParams.id, workerUri);
                }

                // A null request means a restart at boot: the worker is registered and subscribed
                // but gets no start POST.
                if (request == null) {
                    return;
                }

                // mark the post as already notified so we do not spin in loop
                ignorePostNotificationSet.add(startParams.id);
                // The ignore mark added just above is what keeps processNotification from storing
                // the worker's own POST notification on top of this reply.
                RestRequestCompletion restCompletion = new RestRequestCompletion() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void completed(RestOperation op) {
                        T taskState = op.getTypedBody(itemClass);
                        startParams.status = taskState.status;
                        // Example: a reply with generation 3 stores taskWorkerGeneration 3, after
                        // which onPut rejects any notification whose converted
                        // taskWorkerGeneration is 3 or less.
                        if (taskState.generation > 0) {
                            // Save the task worker's generation in this collection worker, so we ignore
                            // any earlier updates from the task worker.
                            // Note: This is declared in TaskItemState since old task workers (and some current)
                            // set state.generation, rather than state.taskWorkerGeneration. This is a
                            // shortcomming of the original TaskItemState design.
                            startParams.taskWorkerGeneration = taskState.generation;
                        }

                        // in case no generation check, warn on null status
                        if (startParams.status == null) {
                            getLogger().warningFmt("Invalid TCW: post completed with null status");
                        }

                        // The start parameters, now carrying the worker's status and generation,
                        // are stored either by self-PUT or as the POST response body.
                        if (isPostCompleted) {
                            sendSelfPutToItem(startParams);
                        } else {
                            request.setBody(startParams);
                            completePost(request);
                        }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation op) {
                        getLogger().warningFmt("Post to %s failed: %s",
                                op.getUri().getPath(),
                                RestHelper.throwableStackToString(ex));
                        startTaskFailed(startParams, request, isPostCompleted, ex);
                    }
                };

                // The POST to the worker is a clone of the incoming request re-pointed at the
                // worker URI; the completion above handles its reply.
                RestOperation post = ((RestOperation)request.clone())
                                        .setUri(workerUri)
                                        .setBody(startParams)
                                        .setCompletion(restCompletion);
                sendPost(post);
            }

            @Override
            public void failed(Exception ex, Void placeholder) {
                startTaskFailed(startParams, request, isPostCompleted, ex);
            }

        });

        monitor.start();
    }

    /**
     * Starts a task worker.  This version stores the state returned by the task worker
     * instead of the start parameters, and posts to the worker with a new request
     * authorized as the requesting user.
     * <p>
     * Otherwise, the default flow does the same thing as startTask().
     *
     * @param startParams the start parameters
     * @param request the request
     */
    protected void startTaskStoringWorkerState(final T startParams, final RestOperation request,
                                               final boolean isPostCompleted) {
        // The literal is the same value as WORKER_HELPER_SUFFIX, so the path matches the one
        // onDelete and patchTask build.
        String workerUriPath = makeChildPath(startParams.id.toString(), "worker");
        try {
            final U worker = createTaskWorker();
            this.getServer().registerWorkerUri(workerUriPath, worker);
        } catch (Exception ex) {
            startTaskFailed(startParams, request, isPostCompleted, ex);
            return;
        }

        final URI workerUri = RestHelper.buildLocalUriSafe(this.getServer(), workerUriPath);

        RestAvailabilityMonitor monitor = createAvailabilityMonitor(workerUri);

        monitor.setAllAvailableCompletion(new CompletionHandler<Void>() {
            @Override
            public void completed(Void placeholder) {
                if (isTaskItemAutoUpdated) {
                    // join its notification channel
                    subscribeToTaskWorker(startParams.id, workerUri);
                }

                if (request == null) {
                    return;
                }

                // mark the post as already notified so we do not spin in loop
                ignorePostNotificationSet.add(startParams.id);
                RestRequestCompletion restCompletion = new RestRequestCompletion() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void completed(RestOperation op) {
                        // Unlike startTask, the worker's reply body itself is what gets stored
                        // below; the status and generation copied onto startParams are used only
                        // if a later failure stores startParams.
                        T taskState = op.getTypedBody(itemClass);
                        startParams.status = taskState.status;
                        if (taskState.generation > 0) {
                            // Save the task worker's generation in this collection worker, so we ignore
                            // any earlier updates from the task worker.
                            // Note: This is declared in TaskItemState since old task workers (and some current)
                            // set state.generation, rather than state.taskWorkerGeneration. This is a
                            // shortcomming of the original TaskItemState design.
                            startParams.taskWorkerGeneration = taskState.generation;
                        }

                        // in case no generation check, warn on null status
                        if (startParams.status == null) {
                            getLogger().warningFmt("Invalid TCW: post completed with null status");
                        }

                        if (isPostCompleted) {
                            sendSelfPutToItem(taskState);
                        } else {
                            request.setBody(taskState);
                            completePost(request);
                        }
                    }

                    @Override
                    public void failed(Exception ex, RestOperation op) {
                        getLogger().warningFmt("Post to %s failed: %s",
                                op.getUri().getPath(),
                                RestHelper.throwableStackToString(ex));
                        startTaskFailed(startParams, request, isPostCompleted, ex);
                    }
                };

                // A new request carrying basic authorization for the requesting user, instead of a
                // clone of the incoming request.
                RestOperation post = RestOperation.create()
                                        .setUri(workerUri)
                                        .setBody(startParams)
                                        .setBasicAuthorization(request.getAuthUser(), "")
                                        .setCompletion(restCompletion);
                sendPost(post);
            }
            @Override
            public void failed(Exception ex, Void placeholder) {
                startTaskFailed(startParams, request, isPostCompleted, ex);
            }
        });
        monitor.start();
    }

    /**
     * When there is no caller left to answer (a restart, or a POST that is already completed), the
     * task is stored as FAILED with the stack text in errorMessage. Otherwise only the request is
     * failed and nothing is written to the item.
     */
    private void startTaskFailed(T startParams, RestOperation request, boolean isPostCompleted,
            Exception ex) {
        if (request == null || isPostCompleted) {
            startParams.status = TaskItemState.Status.FAILED;
            startParams.errorMessage = String.format("Failed to restart job: %s",
                    RestHelper.throwableStackToString(ex));
            sendSelfPutToItem(startParams);
        } else {
            request.fail(ex);
        }
    }


    /**
     * Creates the task worker instance. Override this when the
     * default task worker creation mechanism does not work. For example, when the
     * worker can not be created using the default constructor.
     *
     * @return the task worker
     * @throws InstantiationException the instantiation exception
     * @throws IllegalAccessException the illegal access exception
     */
    @SuppressWarnings("unchecked")
    protected U createTaskWorker() throws InstantiationException, IllegalAccessException {
        // Needs an accessible no-argument constructor; its checked exceptions are caught by
        // startTask and reported through startTaskFailed.
        return this.workerClass.newInstance();
    }

    /**
     * POSTs the group name and task id to the local shared/device-partition worker. The owner from
     * its reply is written into the body before the POST completes, and onPostCompleted then lets
     * only the owner start the task. A failure fails the original POST with the same exception.
     */
    private void selectOwnerAndCompleteRequest(final T startParams, final RestOperation postRequest) {
            URI uri = RestHelper.buildLocalUriSafe(this.getServer(), "shared/device-partition");
            RestRequestCompletion restCompletion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation request) {
                    // CREATED is set so that, in AT_LEAST_ONE, updateTaskInCache tracks the task
                    // as unstarted until its owner's start changes the status.
                    startParams.status = TaskItemState.Status.CREATED;
                    startParams.ownerMachineId = DevicePartitionWorkerHelper.getOwnerMachineId(request);
                    postRequest.setBody(startParams);
                    completePost(postRequest);
                }

                @Override
                public void failed(Exception exception, RestOperation request) {
                    postRequest.fail(exception);
                }
            };

            DevicePartitionWorkerRequest body = new DevicePartitionWorkerRequest();
            body.groupName = groupName;
            body.item = startParams.id.toString();

            RestOperation request = RestOperation.create()
                    .setUri(uri)
                    .setBody(body)
                    .setCompletion(restCompletion);
            sendPost(request);
    }

    @Override
    public void onPostCompleted(RestOperation request) {
        // The caller is answered first; the worker is started afterwards with isPostCompleted
        // true, so its result arrives by self-PUT.
        request.complete();

        if (ownershipMode == OwnershipMode.AT_MOST_ONE || ownershipMode == OwnershipMode.AT_LEAST_ONE) {
            // if we own it, start it
            @SuppressWarnings("unchecked")
            T startParams = request.getTypedBody(this.itemClass);
            // The cache is updated for every completed POST, whoever owns the task, so the
            // abandoned task poller also watches tasks owned by other hosts.
            updateTaskInCache(startParams);

            if (startParams.ownerMachineId != null
                    && startParams.ownerMachineId.equals(WellKnownPorts.getMachineId())) {
                startTask(startParams, request, true);
            }
        }
    }

    /**
     * Subscribe to the task worker's notifications, so that its state updates are
     * stored in the task item.
     *
     * @param taskId
     * @param workerUri
     */
    private void subscribeToTaskWorker(final UUID taskId, final URI workerUri) {
        // The subscription request only needs the worker URI; sendPostForSubscription returns the
        // URI used later to unsubscribe.
        RestOperation subscribe = RestOperation.create().setUri(workerUri);
        RestRequestCompletion notification = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation notification) {
                processNotification(notification);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // An exception means a failed notification. Log and go on.
                getLogger().log(Level.WARNING, RestHelper.throwableStackToString(ex));
            }

        };
        try {
            URI subscriptionUri =
                    RestRequestSender.sendPostForSubscription(subscribe, this.getServer(), notification);
            // If subscribing throws, nothing is recorded, and onDelete then skips the unsubscribe
            // for this task.
            this.taskSubscriptions.put(taskId, subscriptionUri);
        } catch (Exception e) {
            getLogger().severeFmt("Failed to subscribe to worker: %s",
                RestHelper.throwableStackToString(e));
        }
    }

    /**
     * Synchronized on the worker, so notifications are handled one at a time. It turns a worker's
     * POST or PUT notification into an update of the stored item: DELETE and PATCH are dropped,
     * the first POST for a task being started is dropped, and everything else is rewritten and
     * self-PUT.
     */
    private synchronized void processNotification(RestOperation notification) {
        if (notification.getMethod() == RestOperation.RestMethod.DELETE) {
            // ignore DELETE notifications
            return;
        }

        // ignore PATCH notifications
        if (notification.getMethod() == RestOperation.RestMethod.PATCH) {
            return;
        }

        // for POST and PUT, now we know the body has the worker state.
        @SuppressWarnings("unchecked")
        T workState = notification.getTypedBody(this.itemClass);

        // Only POST notifications are checked against the ignore set; PUT notifications are always
        // stored.
        if (notification.getMethod() == RestOperation.RestMethod.POST) {
            // check to see if this is an expected notification of the initial post
            // prior to notification, before mutating body
            if (ignorePostNotificationSet.remove(workState.id)) {
                return;
            }
        }

        // The worker's body carries the worker's own link and kind, so both are replaced with the
        // item's public URI and kind before storing.
        workState.selfLink = makePublicUri(URI.create(makeChildPath(workState.id.toString())));
        workState.kind = getItemKind();

        // Reset workState.generation so we do not cause a 409.
        if (workState.generation > 0) {
            // Save the generation from the task worker in taskWorkerGeneration, so we ignore
            // any earlier updates from the task worker.
            workState.taskWorkerGeneration = workState.generation;
        }
        // Example: a notification with generation 5 becomes taskWorkerGeneration 5 and generation
        // 0, and onPut then accepts it only if the stored taskWorkerGeneration is null or below 5.
        workState.generation = 0;
        // Points the stored item at the public URI of its worker, built as collection URI, then
        // id, then the worker suffix.
        workState.taskWorkerReference = new RestReference();
        workState.taskWorkerReference.link =
                makePublicUri(RestHelper.extendUriSafe(getUri(), workState.id.toString(), WORKER_HELPER_SUFFIX));
        sendSelfPutToItem(workState);
    }

    /**
     * Send a PUT into our portion of the local RestServer to update our state.
     * @param state
     */
    private void sendSelfPutToItem(T state) {
        // The PUT goes through this worker's onPut generation check, and onPutCompleted then
        // refreshes the unstarted task cache.
        URI itemUri = RestHelper.extendUriSafe(getUri(), state.id.toString());
        RestOperation putToSelf = RestOperation.create()
                .setUri(itemUri)
                .setBody(state);
        sendPut(putToSelf);
    }

    @Override
    public void onDelete(final RestOperation request) {

        @SuppressWarnings("unchecked")
        T state = request.getTypedBody(this.itemClass);

        RestRequestCompletion completion = new RestRequestCompletion() {

            @SuppressWarnings("unchecked")
            @Override
            public void completed(RestOperation loadRequest) {
                T storageState = loadRequest.getTypedBody(itemClass);

                // The decision uses the stored status, not the request body. Running means STARTED
                // or CANCEL_REQUESTED, so CREATED, terminal and null statuses can be deleted.
                if (!TaskCollectionWorker.isRunning(storageState.status)) {
                    // Removed from the unstarted set first, so the poller no longer tries to take
                    // this task over.
                    deleteTaskFromCache(storageState.id);

                    URI subscriptionUri = taskSubscriptions.get(storageState.id);
                    // An unsubscribe is only tried when this host holds a subscription. On failure
                    // it is logged at fine level, the map entry is kept, and the delete still goes
                    // ahead.
                    if (subscriptionUri != null) {
                        String workerUriPath = makeChildPath(storageState.id.toString(), WORKER_HELPER_SUFFIX);
                        URI workerUri = RestHelper.buildLocalUriSafe(getServer(), workerUriPath);
                        RestOperation unSubscribe = RestOperation.create().setUri(workerUri);
                        try {
                            RestRequestSender.sendDeleteForSubscription(unSubscribe, getServer(), subscriptionUri);
                            taskSubscriptions.remove(storageState.id);
                        } catch (Exception e) {
                            getLogger().fineFmt("Failed to unsubscribe from worker: %s",
                                RestHelper.throwableStackToString(e));
                        }
                    }
                    // fall out to super logic
                    TaskCollectionWorker.super.onDelete(request);
                } else {
                    // A running task cannot be deleted
                    request.fail(new IllegalArgumentException("Cannot delete a running task"));
                }
            }

            @Override
            public void failed(Exception exception, RestOperation loadRequest) {
                // storage problem, just fail the request
                request.fail(exception);
            }

        };
        // The stored state is loaded by id before deciding, so a concurrent status change is
        // judged against storage.
        loadChildResourceState(state.id.toString(), completion);

    }

    @Override
    protected void onPatch(RestOperation request) {
        // mergedState is the PATCH body merged into the item, and is what gets forwarded to the
        // worker.
        RestCollectionMergeResult<T> merge = getMergeResultFromRequest(request);

        T mergedState = merge.mergedState;

        // Under EXACTLY_ONE the owner forwards the PATCH to the worker before completing.
        // AT_MOST_ONE and AT_LEAST_ONE complete first and forward from onPatchCompleted, and any
        // other host just completes.
        if (ownershipMode == null) {
            // If there's no ownership, all are running
            patchTask(mergedState, request);
        } else if (ownershipMode == OwnershipMode.EXACTLY_ONE && mergedState.ownerMachineId != null
                   && mergedState.ownerMachineId.equals(WellKnownPorts.getMachineId())) {
            patchTask(mergedState, request);
        } else {
            // We don't own it, so ignore the patch
            completePatch(request);
        }
    }

    @Override
    public void onPatchCompleted(final RestOperation request) {
        // The caller is answered first; the forward below passes a null request, so the worker's
        // reply is not awaited and any failure is dropped.
        request.complete();

        if (ownershipMode == OwnershipMode.AT_MOST_ONE || ownershipMode == OwnershipMode.AT_LEAST_ONE) {
            // if we own it, PATCH it
            @SuppressWarnings("unchecked")
            T mergedState = request.getTypedBody(this.itemClass);

            // Keeps the unstarted cache in step with status changes made by PATCH.
            updateTaskInCache(mergedState);

            if (mergedState.ownerMachineId != null
                    && mergedState.ownerMachineId.equals(WellKnownPorts.getMachineId())) {
                patchTask(mergedState, null);
            }
        }
    }

    /**
     * Forwards a merged item to its task worker. When this PATCH came from onPatch, the worker's
     * reply decides whether the stored body gets a new taskWorkerGeneration.
     */
    private void patchTask(final T mergedState, final RestOperation patchRequest) {
        // The generation on received patches do not apply to this worker, so clone
        // and update to taskWorkerGeneration
        T workerState = mergedState;
        if (mergedState.taskWorkerGeneration != null) {
            // Example: an item with taskWorkerGeneration 4 is sent to the worker as a copy with
            // generation 4 and taskWorkerGeneration null, while mergedState itself is left
            // unchanged.
            workerState = (T)RestHelper.clone(mergedState, this.itemClass);
            workerState.generation = workerState.taskWorkerGeneration;
            workerState.taskWorkerGeneration = null;
        }

        String workerUriPath = makeChildPath(mergedState.id.toString(), WORKER_HELPER_SUFFIX);
        URI workerUri = RestHelper.buildLocalUriSafe(this.getServer(), workerUriPath);
        RestOperation workerPatch = RestOperation.create()
                .setUri(workerUri)
                .setBody(workerState)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        // A null patchRequest means the PATCH was already completed in
                        // onPatchCompleted, so the reply is ignored.
                        if (patchRequest != null) {
                            T workerState = operation.getTypedBody(itemClass);
                            // Only a positive worker generation changes the stored body; otherwise
                            // the PATCH completes with the body it already had.
                            if (workerState.generation > 0) {
                                // Save the task worker's generation in this collection worker, so we ignore
                                // any earlier updates from the task worker.
                                mergedState.taskWorkerGeneration = workerState.generation;
                                patchRequest.setBody(mergedState);
                            }
                            completePatch(patchRequest);
                        }
                    }
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        if (patchRequest != null) {
                            patchRequest.fail(ex);
                        }
                    }
                });
        sendPatch(workerPatch);
    }

    @Override
    protected void onPut(final RestOperation putRequest) {
        // Updates without a taskWorkerGeneration are accepted as is

        @SuppressWarnings("unchecked")
        final T putState = putRequest.getTypedBody(this.itemClass);

        // A null taskWorkerGeneration skips the storage load, the staleness check and the start
        // and end time stamping below.
        if (putState.taskWorkerGeneration == null) {
            completePut(putRequest);
            return;
        }

        loadChildResourceState(putState.id.toString(), new RestRequestCompletion() {

            @SuppressWarnings("unchecked")
            @Override
            public void completed(RestOperation loadRequest) {
                T storageState = loadRequest.getTypedBody(itemClass);
                // Example: with 5 stored, incoming 4 or 5 is rejected and 6 is accepted; a stored
                // null accepts any value.
                if (storageState.taskWorkerGeneration != null &&
                        storageState.taskWorkerGeneration >= putState.taskWorkerGeneration) {
                    putRequest.fail(new IllegalArgumentException(
                            "Reject update " + putState.taskWorkerGeneration + " because already have applied update " +
                            storageState.taskWorkerGeneration + "."));
                    return;
                }
                // A fresh typed copy of the body is taken, stamped with times and set back as the
                // body that completePut stores.
                T newState = putRequest.getTypedBody(itemClass);
                // save start and end times if applicable
                if ((storageState.status != TaskItemState.Status.STARTED) && (newState.status == TaskItemState.Status.STARTED)) {
                    newState.startTime = Calendar.getInstance().getTime();
                }
                // On the first move into a terminal status, the stored startTime is carried over
                // and endTime is stamped.
                if ((storageState.status == null || !storageState.status.isTerminalState())
                        && newState.status.isTerminalState()) {
                    newState.startTime = storageState.startTime;
                    newState.endTime = Calendar.getInstance().getTime();
                }
                putRequest.setBody(newState);
                completePut(putRequest);
            }

            @Override
            public void failed(Exception exception, RestOperation loadRequest) {
                putRequest.fail(exception);
            }

        });
    }

    @Override
    public void onPutCompleted(final RestOperation request) {
        // The cache is refreshed from the stored body only after the caller has been answered.
        request.complete();

        @SuppressWarnings("unchecked")
        T putState = request.getTypedBody(this.itemClass);
        updateTaskInCache(putState);
    }

    /**
     * Sugar for PUTing a state update.
     * <p>
     * Default failure behavior is to retry up to 10 more times, each attempt
     * sent 50 milliseconds after being scheduled.
     *
     * @param uri
     * @param taskState
     * @param completion
     */
    public static void sendStatusUpdate(final URI uri, final TaskItemState taskState, final RestRequestCompletion completion) {
        sendStatusUpdate(uri, taskState, completion, 10);
    }

    /**
     * Zeroes generation on the caller's own object before every try. Example: retriesLeft 2 allows
     * up to three PUTs with counts 2, 1 and 0, and only the failure of the last one reaches
     * completion.failed; a success at any try calls completion.completed.
     */
    public static void sendStatusUpdate(final URI uri, final TaskItemState taskState, final RestRequestCompletion completion, int retriesLeft) {
        taskState.generation = 0;
        final int rc = retriesLeft;
        RestRequestCompletion localCompletion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                if (completion != null) {
                    completion.completed(operation);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                if (rc == 0) {
                    if (completion != null) {
                        completion.failed(ex, operation);
                    }
                } else {
                    sendStatusUpdate(uri, taskState, completion, rc -1);
                }
            }
        };
        // The completion object passed by the caller may be null, in which case success and final
        // failure are both dropped.
        final RestOperation statusPut = RestOperation.create().setUri(uri).setBody(taskState).setCompletion(localCompletion);
        // Send the PUT after a short delay.
        RestThreadManager.getNonBlockingPool().schedule(new Runnable() {
            public void run() {
                // Runs on the non-blocking pool; each retry builds a new PUT with another 50 ms
                // delay.
                RestRequestSender.sendPut(statusPut);
            }
        }, 50, TimeUnit.MILLISECONDS);
    }


    /**
     * Sugar for PUTing a state update.
     * <p>
     * Default failure behavior is to retry up to 10 more times, each attempt
     * sent 50 milliseconds after being scheduled.
     *
     *
     * @param uri
     * @param taskState
     */
     public static void sendStatusUpdate(URI uri, TaskItemState taskState) {
         // With a null completion the outcome of the status update is never reported.
         sendStatusUpdate(uri, taskState, null);
     }

    public void setTaskItemAutoUpdated(boolean isTaskItemAutoUpdated) {
        // Read when each worker becomes available, so changing it only affects tasks started
        // afterwards.
        this.isTaskItemAutoUpdated = isTaskItemAutoUpdated;
    }

    public boolean isTaskItemAutoUpdated() {
        return this.isTaskItemAutoUpdated;
    }


    /**
     * Given a task's status, return whether the new status is allowed:
     * the same status, a cancel request or a restart request.
     * This also allows for things like failed to failed if you get
     * multiple exceptions when the task fails.
     *
     * @param state
     * @param newStatus
     * @return
     */

    public static boolean isValidStateTransition(TaskItemState.Status state, TaskItemState.Status newStatus) {
        // Examples: CREATED to CREATED is valid, STARTED to CANCEL_REQUESTED is valid, FAILED to
        // STARTED is valid as a restart, STARTED to FAILED is not, and null to STARTED is valid
        // because the restart check allows it.
        return (state == newStatus ||
                isCancelRequest(state, newStatus) ||
                isRestartRequest(state, newStatus));
    }

    public static boolean isCancelRequest(TaskItemState.Status state, TaskItemState.Status newStatus) {
       // Cancelling is allowed only from STARTED or CREATED; a task already in CANCEL_REQUESTED
       // passes only through the equality check of isValidStateTransition.
       return (newStatus == TaskItemState.Status.CANCEL_REQUESTED &&
               (state == TaskItemState.Status.STARTED || state == TaskItemState.Status.CREATED));
    }

    public static boolean isRestartRequest(TaskItemState.Status state, TaskItemState.Status newStatus) {
        // STARTED is a restart from any status except STARTED and CANCEL_REQUESTED, so CREATED,
        // null and terminal statuses all qualify.
        return (newStatus == TaskItemState.Status.STARTED &&
                (state != TaskItemState.Status.STARTED && state != TaskItemState.Status.CANCEL_REQUESTED));
    }


    public static boolean isRunning(TaskItemState.Status status) {
        // CREATED is not running, so onDelete lets a created task be removed, and
        // waitForTaskComplete keeps polling CREATED separately.
        return (status == TaskItemState.Status.STARTED
             || status == TaskItemState.Status.CANCEL_REQUESTED);
    }

    public static boolean isFailed(TaskItemState.Status status) {
        // waitForTaskComplete sends these two statuses to failed, with the task's errorMessage.
        return (status == TaskItemState.Status.CANCELED
             || status == TaskItemState.Status.FAILED);
    }

    /**
    * Return a RestRequestCompletion that wraps a taskCompletion, polls the task state until the
    * task completes and invokes taskCompletion.completed or failed, when appropriate.
    *
    * The response is expected to carry the task item, whose selfLink is polled.
    *
    * This method provides a convenient way to wait for task completion using a completion pattern.
    *
    * @param tries the number of additional polls to make while the task is not complete before invoking
    *              taskCompletion.failed and quitting.
    * @param intervalMillis the number of milliseconds to wait before polling again
    * @param taskCompletion the RestRequestCompletion to invoke on if the task succeeds or fails, or if polling times out.
    * @param workerContext the workerContext used to schedule the polls.
    *
    * @return a new RestRequestCompletion to pass into sendPost(), et al.
    */
    public static RestRequestCompletion makeCompletionThatWaitsForTaskComplete(
                                                                               final int tries,
                                                                               final int intervalMillis,
                                                                               final RestRequestCompletion taskCompletion,
                                                                               final RestWorker workerContext) {

        // The wrapped request's failure is passed straight through; on success the first poll is
        // sent at once with the full tries count.
        return new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                taskCompletion.failed(ex, operation);
            }

            @Override
            public void completed(RestOperation operation) {
                final TaskItemState response = operation.getTypedBody(TaskItemState.class);
                // Only the path of the reply's selfLink is used; waitForTaskComplete turns it back
                // into a local URI.
                waitForTaskComplete(response.selfLink.getPath(), tries, intervalMillis, taskCompletion, workerContext);
            }
        };
    }


    /**
    * Poll the local task state until task.status is an completed state.  Provides a mechanism for waiting on local async work.
    *
    *
    * @param taskItemPath the path of the task item to poll (e.g. /mgmt/shared/things/myTaskItem)
    * @param tries the number of additional polls to make while the task is not complete before failing taskCompletion
    * @param intervalMillis the number of milliseconds to wait before polling again
    * @param taskCompletion the RestRequestCompletion to invoke on if the task succeeds, fails, or poll times out
    * @param workerContext the workerContext used to schedule the polls
    */
    public static void waitForTaskComplete(final String taskItemPath,
            final int tries,
            final int intervalMillis,
            final RestRequestCompletion taskCompletion,
            final RestWorker workerContext) {

        // The poll always goes to the local server, whatever host the selfLink named.
        URI localTaskUri = RestHelper.buildLocalUriSafe(workerContext.getServer(), taskItemPath);
        RestOperation getTask = RestOperation.create()
             .setUri(localTaskUri)
             .setBasicAuthorization("admin", "")
             .setReferer(workerContext.getUri().toString());

        getTask.setCompletion(new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                TaskItemState taskItemState = operation.getTypedBody(TaskItemState.class);
                // Done means a non-null status that is neither CREATED nor running. Null, CREATED,
                // STARTED and CANCEL_REQUESTED all lead to another poll.
                if (taskItemState.status != null
                    && (taskItemState.status != TaskItemState.Status.CREATED)
                    && !isRunning(taskItemState.status)) {
                    if (isFailed(taskItemState.status)) {
                        taskCompletion.failed(new IllegalStateException(taskItemState.errorMessage),
                                  convertOperationToRestError(operation, taskItemState.errorMessage));
                    } else {
                        // Complete with the GET operation.
                        taskCompletion.completed(operation);
                    }
                } else if (tries > 0) {
                    // Not done yet. Go around again...
                    Runnable pollTask = new Runnable() {
                        public void run() {
                            waitForTaskComplete(taskItemPath, tries - 1, intervalMillis, taskCompletion, workerContext);
                        }
                    };
                    workerContext.scheduleTaskOnce(pollTask, intervalMillis);
                } else {
                    String errMsg = "Out of retries; task not completed.";
                    taskCompletion.failed(new IllegalStateException(errMsg), convertOperationToRestError(operation, errMsg));
                }
            }
            @Override
            public void failed(Exception ex, RestOperation operation) {
                taskCompletion.failed(ex, operation);
            }
        });
        RestRequestSender.sendGet(getTask);
    }


    private static RestOperation convertOperationToRestError(RestOperation operation, String errorMessage) {
        // Replaces the operation's body with an error response holding the message and the
        // previous body text, and returns the same operation.
        operation.setBody(RestErrorResponse.create().setMessage(errorMessage).setOriginalRequestBody(operation.getBodyAsString()));
        return operation;
    }

    //
    // The code below attempts to recover tasks that are not running and need to be started and owned
    // (ownershipMode == AT_LEAST_ONE only).
    //
    // Tasks are kept in unstartedTaskSet while their status is CREATED.  Deleted tasks are removed from it.
    //
    // Periodically, tasks which appear stuck are found and, unless this host owns them, we try to take
    // ownership and start them.  For these purposes, a task is stuck once it appears in unstartedTaskSet
    // in two consecutive poll cycles.
    //

    private void startAbandonedTaskPoller() {
        // Other modes leave both sets null, which turns updateTaskInCache and deleteTaskFromCache
        // into no-ops.
        if (this.ownershipMode != OwnershipMode.AT_LEAST_ONE) {
            return;
        }

        // The current set is concurrent because request handlers update it; the previous set is
        // only touched by findAbandonedTasks, and rounds never overlap because each one schedules
        // the next only after it finishes.
        unstartedTaskSet = new ConcurrentSkipListSet<UUID>();
        previousUnstartedTaskSet = new TreeSet<UUID>();

        scheduleAbandonedTaskPoller();
    }

    private void updateTaskInCache(final T params) {
        if (unstartedTaskSet != null) {
            // CREATED adds the id and any other status, null included, removes it; adding an id
            // twice changes nothing.
            if (params.status == TaskItemState.Status.CREATED) {
                unstartedTaskSet.add(params.id);
            } else {
                unstartedTaskSet.remove(params.id);
            }
        }
    }

    private void deleteTaskFromCache(UUID id) {
        if (unstartedTaskSet != null) {
            unstartedTaskSet.remove(id);
        }
    }

    private void scheduleAbandonedTaskPoller() {
        // A one-shot run; the next round is scheduled only from completedAll, so the interval
        // counts from the end of the previous round.
        findAbandonedTask = scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                findAbandonedTasks();
            }
        },
            FIND_ABANDONED_TASK_PERIOD);
    }

    // find tasks that were unstarted in both the previous and the current poll cycle
    private void findAbandonedTasks() {
        // Takes the intersection of the current and previous snapshots. Example: round one sees
        // {A, B} with an empty previous set and finds nothing; round two sees {B, C}, finds B, and
        // keeps {B, C} for round three.
        List<UUID> abandonedTasks = new ArrayList<UUID>(unstartedTaskSet.size());
        for (UUID taskId : unstartedTaskSet) {
            if (previousUnstartedTaskSet.contains(taskId)) {
                abandonedTasks.add(taskId);
            }
        }

        previousUnstartedTaskSet.clear();
        previousUnstartedTaskSet.addAll(unstartedTaskSet);

        // Example: two abandoned tasks give a count of 3. Each task reports once, and the extra
        // count is paid at the end of this method, so a round with no abandoned tasks still
        // reschedules.
        int s = 1 + abandonedTasks.size();  // 1 for schedule of next round
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(s) {
            @Override
            public void completedAll() {
                scheduleAbandonedTaskPoller();
            }
        };

        for (UUID taskId : abandonedTasks) {
            processAbandonedTask(taskId, multiCompletion);
        }

        multiCompletion.completedPending();
    }

    /**
     * Fetches the task's current item through this collection. A failed fetch drops the id from
     * the cache, so it is not tried again until a later update adds it back, and counts as
     * finished for the round.
     */
    private void processAbandonedTask(final UUID taskId, final RestRequestMultiCompletion mc) {
        getLogger().fineFmt("probably abandoned task: %s", taskId);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                @SuppressWarnings("unchecked")
                T params = request.getTypedBody(itemClass);
                processAbandonedTask(params, mc);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                 if (unstartedTaskSet.contains(taskId)) {
                     getLogger().warningFmt("unexpected failure processing task %s: %s",
                                            taskId, RestHelper.throwableStackToString(exception));
                     deleteTaskFromCache(taskId);
                 }
                 mc.completedPending();
            }
        };

        RestOperation request = RestOperation.create()
                                             .setUri(RestHelper.extendUriSafe(getUri(), taskId.toString()))
                                             .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Refreshes the cache from the fetched item first, so a task that has left CREATED since the
     * snapshot ends here. A task owned by this host is only logged and not restarted; any other
     * owner leads to an ownership check.
     */
    private void processAbandonedTask(final T params, final RestRequestMultiCompletion mc) {
        updateTaskInCache(params);

        if (!unstartedTaskSet.contains(params.id)) {
            // stopped being abandoned
            mc.completedPending();
            return;
        }

        if (params.ownerMachineId != null && params.ownerMachineId.equals(WellKnownPorts.getMachineId())) {
            // we own it; something unexpected has happened
            getLogger().warningFmt("Task %s owned by this host, but stuck in %s status!",
                                   params.id, params.status);
            mc.completedPending();
            return;
        }

        getLogger().infoFmt("Task %s abandoned by %s.", params.id, params.ownerMachineId);

        CompletionHandler<String> completion = new CompletionHandler<String>() {
            @Override
            public void completed(String taskId) {  // unowned
                takeOwnershipOfTask(params, mc);
            }

            @Override
            public void failed(Exception exception, String taskId) {    // already owned
                getLogger().fineFmt("Task %s not owned: %s", taskId, exception);
                mc.completedPending();
            }
        };
        // The existing comments give the meaning: completed means the task is unowned and can be
        // taken, failed means it is already owned.
        DevicePartitionWorkerHelper.checkItemOwnership(getServer(), params.id.toString(), groupName, completion);
    }

    /**
     * Claims the task by writing this machine's id into the item through a PUT to this collection.
     * Only when that PUT succeeds is the worker started, from the returned body, with
     * isPostCompleted true.
     */
    private void takeOwnershipOfTask(final T params, final RestRequestMultiCompletion mc) {
        params.ownerMachineId = WellKnownPorts.getMachineId();

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // we won, start task
                T newParams = request.getTypedBody(itemClass);
                getLogger().fineFmt("starting task %s", newParams.id);
                // The successful PUT is passed as the request, so the start POST to the worker is
                // cloned from it, and the result is stored by self-PUT.
                startTask(newParams, request, true);
                // The round counts this task as done as soon as the start is begun, without
                // waiting for the worker to become available.
                mc.completedPending();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().infoFmt("Failed to take ownership of task %s: %s",
                                    params.id, RestHelper.throwableStackToString(exception));
                mc.completedPending();
            }
        };

        RestOperation request = RestOperation.create()
                                             .setUri(RestHelper.extendUriSafe(getUri(), params.id.toString()))
                                             .setBody(params)
                                             .setCompletion(completion);
        sendPut(request);
    }

    @Override
    public void onShutdown() {
        // The null check covers modes in which the poller was never started; the field is cleared
        // after cancelling.
        if (findAbandonedTask != null) {
            findAbandonedTask.cancel();
            findAbandonedTask = null;
        }

        super.onShutdown();
    }

    protected RestOperation makeAuthorizedRequest(T taskItem) {
        // Builds the request through AuthzHelper from the task item, so subclasses can send
        // requests tied to it.
        return AuthzHelper.makeAuthorizedRequest(taskItem);
    }
}
