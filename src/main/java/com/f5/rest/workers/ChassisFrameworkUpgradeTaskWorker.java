/*
 * Runs a one-shot framework upgrade for one device, driven by a single POST. After validating the
 * body, it keeps the credentials only in private fields. It then steps through a fixed order: ask
 * iControl whether the device is clustered and which slots are up and primary, ask the device's
 * rpm task service which framework package is installed, and post upgrade tasks to the local REST
 * or root-access upgrade collections, one per up slot on a clustered chassis. Each asynchronous
 * completion calls transition and then the dispatcher, so the step field alone sequences the work.
 * Any failure goes through failTask, and both end states push a status update to the self link
 * before the worker unregisters itself.
 */
package com.f5.rest.workers;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.RestErrorResponse;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorker;
import com.f5.rest.icontrol.IControlCompletion;
import com.f5.rest.icontrol.IControlOperation;
import com.f5.rest.icontrol.IControlRequestSender;
import com.f5.rest.icontrol.IControlTask;
import com.f5.rest.icontrol.IControlUserPassOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import iControl.SystemChassisSlot;
import iControl.SystemClusterPortType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Upgrades the framework of a single device, slot by slot on a clustered chassis.
 */
public class ChassisFrameworkUpgradeTaskWorker extends RestWorker {

    /**
     * transition advances these in declaration order from GET_SLOT_INFORMATION to FINISHED; only
     * failTask sets FAILED, and neither end state is ever left.
     */
    public enum ChassisFrameworkUpgradeStep {
        GET_SLOT_INFORMATION,
        GET_REST_COMPATIBILITY,
        UPGRADE_DEVICE,
        FINISHED,
        FAILED
    }

    /**
     * Used both as the task error when a run without automatic update finds the framework cannot
     * be upgraded, and in place of the remote error text in that case.
     */
    public static String FRAMEWORK_OUT_OF_DATE_MESSAGE = "You must update the device's framework before you can manage it";

    private static final int DISCOVERY_FRAMEWORK_UPGRADE_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(10);
    /**
     * Number of polls that fit in the discovery upgrade timeout at 10 s apart; integer division
     * drops the remainder, so a 65000 ms timeout would give 6 polls.
     */
    private static final int DISCOVERY_FRAMEWORK_UPGRADE_RETRIES = (int) DiscoveryFrameworkUpgradeTaskWorker.TIMEOUT_MILLIS / DISCOVERY_FRAMEWORK_UPGRADE_INTERVAL_MS;
    public static final int ROOT_ACCESS_FRAMEWORK_UPGRADE_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(10);
    /**
     * Same derivation as the discovery count, but against the root-access upgrade timeout.
     */
    public static final int ROOT_ACCESS_FRAMEWORK_UPGRADE_RETRIES = (int) RootAccessFrameworkUpgradeTaskWorker.TIMEOUT_MILLIS / ROOT_ACCESS_FRAMEWORK_UPGRADE_INTERVAL_MS;
    /**
     * Retry count handed to sendStatusUpdate when reporting the final FINISHED or FAILED state.
     */
    private static final int STATUS_UPDATE_RETRIES = 40;

    // Posted state.
    // See also 'isValidPost()'
    private RootAccessFrameworkUpgradeState state = null;
    /**
     * Credentials live only in these fields once onPost clears them from state, so state can be
     * returned and stored without them; they are copied back only into outgoing upgrade and query
     * requests.
     */
    private String rootPassword = null;
    private String adminPassword = null;

    private ChassisFrameworkUpgradeStep step = null;
    /**
     * Set by getSlotInformation; decides whether upgradeDevice upgrades every up slot or only the
     * device itself.
     */
    private boolean isClusteredDevice = false;
    /**
     * Stays false unless assessRpmUpgradeCompatible finds a known compatible revision, so any
     * unknown revision leads to the root-access path.
     */
    private boolean isDeviceRestUpgradeCompatible = false;
    /**
     * Slot ids of the slots not reported down, in the order iControl lists them;
     * upgradeSlotRecurse walks it by index.
     */
    private final List<Integer> upSlots = new ArrayList<Integer>();
    /**
     * Remains -1 when the device is not clustered or no primary slot was found;
     * createRootAccessFrameworkUpgradeRequest compares slots against it.
     */
    private int primarySlot = -1;

    /**
     * Delay between polls of the remote rpm query task; with 10 retries the query gets at most 10
     * GETs.
     */
    private static final int POLL_DELAY_MS = 1000;
    private static final int RPM_QUERY_RETRIES = 10;
    /**
     * Revision thresholds checked by isKnownRestCompatibleRevision, newest first.
     */
    private static final String VANCOUVER_RPM_TASK_COMPATIBLE = "f5-rest-java-libs-11.5.0-1.0.227";
    private static final String VANCOUVER_MAINT_RPM_TASK_EXCEPTION = "f5-rest-java-libs-11.5.1-0.0.110";
    private static final String ALPINE_RPM_TASK_COMPATIBLE = "f5-rest-java-libs-11.6.0-0.0.2205";

    @Override
    protected void onStartCompleted(Object loadedState, Exception stateLoadEx,
            Exception availEx) throws Exception {

        super.makeKind(super.getUri().getPath(), this.state);
        this.state.selfLink = super.makePublicUri(super.getUri());

        super.onStart(getServer());

        // A state loaded from storage means the worker restarted mid-task, and the task is failed
        // rather than resumed.
        if (loadedState != null) {
            this.state = (RootAccessFrameworkUpgradeState) loadedState;
            // A persisted state cannot be resumed; stored states should never contain credentials.
            String error = "Unable to restart this root access framework upgrade task after restart.";
            // Credentials should have been cleared before any state was kept, so finding either
            // one is reported and both are wiped before the failure status is sent.
            if ((this.state.adminPassword != null && !this.state.adminPassword.isEmpty()) ||
                    (this.state.rootPassword != null && !this.state.rootPassword.isEmpty())) {
                error += " Unexpected storage contents!";
                this.state.adminPassword = null;
                this.state.rootPassword = null;
            }
            // failTask moves to FAILED, which sends the status update and unregisters this worker.
            failTask(error);
        }
    }

    @Override
    public void onPost(RestOperation incomingPostRequest) {
        // A non-null state means a POST was already accepted, so each worker serves exactly one
        // task.
        if (this.state != null) {
            incomingPostRequest.fail(new UnsupportedOperationException(
                    "Only one post is supported per worker"));
            return;
        }
        RootAccessFrameworkUpgradeState post = incomingPostRequest.getTypedBody(RootAccessFrameworkUpgradeState.class);

        // isValidPost writes the reason into post.errorMessage, which is why the failure can read
        // it here.
        if (!isValidPost(post)) {
            incomingPostRequest.fail(new IllegalArgumentException(post.errorMessage));
            // A rejected POST leaves no task behind, so the worker removes itself right away.
            getServer().unRegisterWorker(this);
            return;
        }

        // From here on the posted body is the task's state, returned to the requester and sent in
        // status updates.
        this.state = post;

        this.state.startTime = new Date();
        this.state.status =  TaskItemState.Status.CREATED;
        this.state.errorMessage = null;

        // Copied before the state fields are cleared below; every later request reads these
        // copies.
        this.rootPassword = this.state.rootPassword;
        this.adminPassword = this.state.adminPassword;

        // Prevents state from getting sent back to requester
        this.state.rootPassword = null;
        this.state.adminPassword = null;

        // Missing root credentials are only logged here; upgradeSlots rejects a missing root
        // password later, when a clustered device needs root access.
        if (Boolean.TRUE.equals(this.state.automaticallyUpdateFramework)) {
            if(this.rootPassword == null) {
                getLogger().infoFmt("No root password provided for framework upgrade of %s.",this.state.internalAddress);
            } else {
                if(this.state.rootUser == null) {
                    getLogger().infoFmt("No root user provided for framework upgrade of %s.",this.state.internalAddress);
                }
            }
        }

        // Acknowledge receipt of request
        incomingPostRequest.setBody(this.state);
        // The requester is answered before any device work starts; the outcome arrives later as
        // the status update sent to the self link.
        incomingPostRequest.complete();

        // Starts the state machine; each step's completion advances it.
        this.step = ChassisFrameworkUpgradeStep.GET_SLOT_INFORMATION;
        handleChassisFrameworkUpgradeStep();
    }

    /**
     * Requires a non-empty internalAddress and either both admin user and password or neither; on
     * failure it writes the reason into post.errorMessage as a side effect.
     */
    public static boolean isValidPost(RootAccessFrameworkUpgradeState post) {
        if (post.internalAddress == null || post.internalAddress.isEmpty()) {
            post.errorMessage = "Must include 'internalAddress' in POST body.";
            return false;
        }

        boolean isUserSet = (post.adminUser != null && !post.adminUser.isEmpty());
        boolean isPasswordSet = (post.adminPassword != null && !post.adminPassword.isEmpty());
        // Example: user "admin" with no password gives true != false and is rejected, while
        // neither set is accepted and later makes createRemoteTaskOperation use an identified
        // request instead of a signed one.
        if (isUserSet != isPasswordSet) {
            post.errorMessage = String.format(
                    "If %s has not been discovered, you must provide a user and password.",
                    post.internalAddress);
            return false;
        }

        return true;
    }

    /**
     * Advances one step; callers then run handleChassisFrameworkUpgradeStep to start the work of
     * the new step.
     */
    private void transition() {
        ChassisFrameworkUpgradeStep oldStep = this.step;

        switch (this.step) {
            case GET_SLOT_INFORMATION:
                this.step = ChassisFrameworkUpgradeStep.GET_REST_COMPATIBILITY;
                break;
            case GET_REST_COMPATIBILITY:
                this.step = ChassisFrameworkUpgradeStep.UPGRADE_DEVICE;
                break;
            case UPGRADE_DEVICE:
                this.step = ChassisFrameworkUpgradeStep.FINISHED;
                break;
            // FINISHED and FAILED have no successor, so the step stays the same and the log below
            // shows it moving to itself.
            default:
                getLogger().warningFmt("Should never transition from %s.", this.step.toString());
                break;
        }

        getLogger().infoFmt("Transitioned from %s to %s.", oldStep.toString(), this.step.toString());
    }

    /**
     * Starts the work for the current step; every completion and failTask re-enters here, so the
     * steps never block a thread.
     */
    private void handleChassisFrameworkUpgradeStep() {
        switch (this.step) {
            case GET_SLOT_INFORMATION:
                getSlotInformation();
                break;
            case GET_REST_COMPATIBILITY:
                getRestCompatibility();
                break;
            case UPGRADE_DEVICE:
                upgradeDevice();
                break;
            case FINISHED:
                handleFinished();
                break;
            case FAILED:
                handleFailed();
                break;
            default:
                // Ignore status changes to other states.
        }
    }

    // Finds out whether the device is clustered and, if so, caches its up slots
    // and its primary slot; clustered devices get each up slot upgraded.
    private void getSlotInformation() {
        // Runs on the iControl sender with the device's interfaces; returning early still counts
        // as success, so the step advances with whatever was gathered.
        IControlTask getVersionTask = new IControlTask() {
            @Override
            public void execute(IControlOperation op, final Interfaces interfaces) throws Exception {

                SystemClusterPortType systemCluster = IControlRequestSender.invokeWithRetry(new Callable<SystemClusterPortType>() {
                    @Override
                    public SystemClusterPortType call() throws Exception {
                        return interfaces.getSystemCluster();
                    }
                });
                isClusteredDevice = systemCluster.is_clustered_environment();
                // A non-clustered device leaves upSlots empty and primarySlot at -1, and
                // upgradeDevice then takes the single-device path.
                if (!isClusteredDevice) {
                    return;
                }

                SystemChassisSlot[] chassisSlots =
                        IControlRequestSender.invokeWithRetry(new Callable<SystemChassisSlot[]>() {
                            @Override
                            public SystemChassisSlot[] call() throws Exception {
                                return interfaces.getSystemSystemInfo().get_chassis_slot_information();
                            }
                        });
                // With no slot data, upSlots stays empty, and upgradeSlots later fails the task
                // for having no up slots.
                if (chassisSlots == null || chassisSlots.length == 0) {
                    getLogger().warningFmt("found no chassis slots in the clustered environment.");
                    return;
                }

                for (SystemChassisSlot s : chassisSlots) {
                    // Down slots are skipped, so they never receive an upgrade request.
                    if (s.isIs_down()) continue;
                    upSlots.add((int)s.getSlot_id());
                }

                // Up slots are already recorded, so returning here upgrades them all with
                // primarySlot still -1, giving each an explicit slot id.
                String[] clusterNames = systemCluster.get_list();
                if (clusterNames.length == 0) {
                    getLogger().warningFmt("found no cluster names in the clustered environment.");
                    return;
                }
                if (clusterNames.length > 1) {
                    getLogger().warningFmt("found more than one cluster name, only upgrading first: '%s'", clusterNames[0]);
                }

                // All cluster names are queried, but only the first result is used, matching the
                // first-name-only warning above.
                long[] primarySlots = systemCluster.get_current_primary_slot(clusterNames);
                if (primarySlots.length == 0) {
                    getLogger().warningFmt("found no primary slots in the clustered environment.");
                    return;
                }
                // The warning only applies with one cluster name, where one primary slot is
                // expected.
                if (primarySlots.length > 1 && clusterNames.length == 1) {
                    getLogger().warningFmt("found more than one primary slot in single cluster");
                }

                // iControl returns slot ids as long; they are narrowed to int like the up slot ids
                // so the two can be compared.
                primarySlot = (int) primarySlots[0];
            }
        };

        // Uses the private password copy because state.adminPassword was cleared in onPost.
        IControlUserPassOperation iControlOperation = IControlUserPassOperation
                .create(getServer(), this.state.internalAddress, this.state.adminUser, this.adminPassword);

        IControlCompletion iControlCompletion = new IControlCompletion() {
            @Override
            public void failed(Exception ex, IControlOperation operation) {
                failTask("failed iControlOp, ex=" + RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(IControlOperation operation) {
                // A successful slot query always advances to the REST compatibility check.
                transition();
                handleChassisFrameworkUpgradeStep();
            }
        };

        iControlOperation.setCompletion(iControlCompletion);

        // Catches failures thrown while sending, so they end the task instead of leaving it stuck
        // in this step.
        try {
            IControlRequestSender.sendRequest(iControlOperation, getVersionTask);
        } catch (Throwable t) {
            failTask("Caught throwable sending request: " + RestHelper.throwableStackToString(t));
        }

    }

    /**
     * Upgrades every up slot of a clustered device, otherwise only the device itself.
     */
    private void upgradeDevice() {

        // Without automatic update this run only validates, and a framework that cannot be
        // upgraded over REST is reported as out of date.
        if (!Boolean.TRUE.equals(this.state.automaticallyUpdateFramework)) {
            getLogger().info("Performing framework validation only; will not upgrade.");
        }

        // Clustered devices are upgraded slot by slot via root access; others by one request.
        if(isClusteredDevice) {
            upgradeSlots();
        } else {
            upgradePrimary();
        }
    }

    /**
     * Upgrades a non-clustered device over REST when its framework revision allows it, otherwise
     * via root access when automatic update was requested.
     */
    private void upgradePrimary() {

        // Final completion
        RestRequestCompletion frameworkUpgradeCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                RestErrorResponse failureBody = operation.getTypedBody(RestErrorResponse.class);
                // Prefers the error message from the remote response body and falls back to the
                // exception text when the body cannot be read as an error response.
                String failureMessage = failureBody == null ? ex.getMessage() : failureBody.getMessage();

                // Without an explicit upgrade request, report the framework as out of date.
                if (!Boolean.TRUE.equals(state.automaticallyUpdateFramework)) {
                    // The underlying reason is kept at fine level only; the task reports the
                    // out-of-date message instead.
                    getLogger().fineFmt(failureMessage);

                    failTask(FRAMEWORK_OUT_OF_DATE_MESSAGE);
                    return;
                }

                // If we requested a remote upgrade,
                // pass the error message up to userspace.
                failTask(failureMessage);
            }

            @Override
            public void completed(RestOperation operation) {
                // Success moves to FINISHED, which reports the final status.
                transition();
                handleChassisFrameworkUpgradeStep();
            }
        };

        // Initial request
        RestOperation postOp;
        // The flag comes from the rpm query in the previous step; false when the revision was
        // unknown or outside the compatible ranges.
        if (this.isDeviceRestUpgradeCompatible) {
            getLogger().infoFmt("Upgrading device %s via REST", this.state.internalAddress);
            postOp = createRestFrameworkUpgradeRequest(
                    TaskCollectionWorker.makeCompletionThatWaitsForTaskComplete(DISCOVERY_FRAMEWORK_UPGRADE_RETRIES,
                            DISCOVERY_FRAMEWORK_UPGRADE_INTERVAL_MS, frameworkUpgradeCompletion, this));
        } else {

            // Only upgrade via root access when the user asked for it.
            if (!Boolean.TRUE.equals(state.automaticallyUpdateFramework)) {
                // Validation-only runs end here when the framework needs root access to upgrade.
                this.state.errorMessage = FRAMEWORK_OUT_OF_DATE_MESSAGE;
                failTask(this.state.errorMessage);
                return;
            }

            getLogger().infoFmt("Upgrading device %s via root access ssh", this.state.internalAddress);
            // Passing primarySlot leaves slotId unset in the request body; on a non-clustered
            // device both values are -1.
            postOp = createRootAccessFrameworkUpgradeRequest(primarySlot,
                    TaskCollectionWorker.makeCompletionThatWaitsForTaskComplete(ROOT_ACCESS_FRAMEWORK_UPGRADE_RETRIES,
                            DISCOVERY_FRAMEWORK_UPGRADE_INTERVAL_MS, frameworkUpgradeCompletion, this));
        }

        // The wrapped completion polls the created upgrade task until it ends, and only then calls
        // frameworkUpgradeCompletion.
        sendPost(postOp);

    }

    /**
     * Checks in order: automatic update requested, root password present, at least one up slot;
     * the first one that fails ends the task with its message.
     */
    private void upgradeSlots() {

        // Only upgrade when the user asked for it.
        if (!Boolean.TRUE.equals(state.automaticallyUpdateFramework)) {
            this.state.errorMessage = FRAMEWORK_OUT_OF_DATE_MESSAGE;
            failTask(this.state.errorMessage);
            return;
        }

        // Slots are upgraded via root access, which needs root credentials.
        if (this.rootPassword == null) {
            this.state.errorMessage = "Providing root credentials is required to upgrade this device.";
            failTask(this.state.errorMessage);
            return;
        }

        // Happens when a clustered device reported no slots or every slot was down.
        if (upSlots.isEmpty()) {
            this.state.errorMessage = "Found no up slots to upgrade on this device.";
            failTask(this.state.errorMessage);
            return;
        }

        // Slots are upgraded one after another.
        upgradeSlotRecurse(0);
    }

    /**
     * Upgrades one up slot and, once that finishes, the next one.
     *
     * @param op_ix The index in the up slots of the slot to upgrade.
     */
    private void upgradeSlotRecurse(final int op_ix) {

        // Each slot's completion starts the next slot, so at most one slot upgrade runs at a time.
        RestRequestCompletion upgradeCompleted = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                getLogger().fineFmt("Succesfully upgraded slot %s",upSlots.get(op_ix));
                int next_op_ix = op_ix + 1;
                // Example: with upSlots [1, 2, 4], index 0 upgrades slot 1, index 1 slot 2, index
                // 2 slot 4, and since 3 is not less than 3 the step then advances to FINISHED.
                if (next_op_ix < upSlots.size()) {
                    upgradeSlotRecurse(next_op_ix);
                } else {
                    transition();
                    handleChassisFrameworkUpgradeStep();
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt(RestHelper.throwableStackToString(ex));
                // The first failed slot ends the task, and slots after it are never attempted; the
                // message names the slot id, not its index.
                failTask(String.format("upgrade slot %s", upSlots.get(op_ix)));
            }
        };

        // The completion waits for the created root-access task to finish, not only for the POST
        // that creates it.
        RestOperation postOp = createRootAccessFrameworkUpgradeRequest(upSlots.get(op_ix),
                TaskCollectionWorker.makeCompletionThatWaitsForTaskComplete(
                        ROOT_ACCESS_FRAMEWORK_UPGRADE_RETRIES, ROOT_ACCESS_FRAMEWORK_UPGRADE_INTERVAL_MS,
                        upgradeCompleted, this));
        sendPost(postOp);
    }

    /**
     * Builds a POST to the local root-access upgrade collection carrying this task's fields plus
     * both passwords.
     */
    private RestOperation createRootAccessFrameworkUpgradeRequest(int slot, RestRequestCompletion completionHandler){
        URI rootFrameworkUpgradeUri = RestHelper.buildLocalUriSafe(getServer(),
                RootAccessFrameworkUpgradeTaskCollectionWorker.WORKER_URI_PATH);

        // Copy current state, add the credentials and clear the fields that belong to this task.
        RootAccessFrameworkUpgradeState postState = RestOperation.fromJson(
                RestOperation.toJson(this.state), RootAccessFrameworkUpgradeState.class);
        // The JSON round trip above made a separate object, so restoring credentials here leaves
        // this.state without them.
        postState.rootPassword = this.rootPassword;
        postState.adminPassword = this.adminPassword;
        // These fields describe this task, so the posted body carries none of its identity or
        // progress.
        postState.generation = 0;
        postState.startTime = null;
        postState.errorMessage = null;
        postState.id = null;
        postState.selfLink = null;
        postState.status = null;

        // Example: primary slot 1 and up slots [1, 2] give no slotId for slot 1 and slotId 2 for
        // slot 2; a non-clustered call passes -1 against -1 and sets none.
        if (slot != primarySlot) {
            // Only non-primary slots get an explicit slot id.
            postState.slotId = slot;
        }

        RestOperation postOp = RestOperation.create()
                .setUri(rootFrameworkUpgradeUri)
                .setBody(postState)
                .setCompletion(completionHandler);
        return postOp;
    }

    /**
     * Builds a POST to the local REST framework upgrade collection; only fields with matching JSON
     * names carry over from this task's state.
     */
    private RestOperation createRestFrameworkUpgradeRequest(RestRequestCompletion completionHandler){
        URI frameworkUpgradeTaskWorkerUri = RestHelper.buildLocalUriSafe(getServer(),
                FrameworkUpgradeTaskCollectionWorker.WORKER_URI_PATH);


        FrameworkUpgradeState postState = RestOperation.fromJson(
                RestOperation.toJson(this.state), FrameworkUpgradeState.class);
        // Only the admin password is restored; the root password is never sent on the REST path.
        postState.adminPassword = this.adminPassword;

        RestOperation postOp = RestOperation.create()
                .setUri(frameworkUpgradeTaskWorkerUri)
                .setBody(postState)
                .setCompletion(completionHandler);
        return postOp;
    }

    /**
     * Records the error and dispatches the FAILED step at once, which reports the status and
     * unregisters; may be called from any completion or from startup.
     */
    private void failTask(String error) {
        this.step = ChassisFrameworkUpgradeStep.FAILED;
        this.state.errorMessage = error;
        getLogger().severeFmt("Failed: " + this.state.errorMessage);
        handleChassisFrameworkUpgradeStep();
    }

    /**
     * Mark finished in our state, send the status update, and then unregister.
     */
    private void handleFinished() {
        // The status is set before sending so the update carries FINISHED.
        this.state.status = TaskItemState.Status.FINISHED;
        sendUpdateAndUnregister();
    }

    private void handleFailed() {
        this.state.status = TaskItemState.Status.FAILED;
        sendUpdateAndUnregister();
    }

    /**
     * Reports the final state to the self link, then unregisters whether or not the report
     * succeeds, so the worker never outlives its task.
     */
    private void sendUpdateAndUnregister() {

        // Unregister once the status update is done, whether it succeeded or not.
        RestRequestCompletion statusUpdateCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getServer().unRegisterWorker(ChassisFrameworkUpgradeTaskWorker.this);
            }

            @Override
            public void completed(RestOperation operation) {
                getServer().unRegisterWorker(ChassisFrameworkUpgradeTaskWorker.this);
            }
        };

        // Up to STATUS_UPDATE_RETRIES attempts are passed along before the completion's failed
        // path runs.
        TaskCollectionWorker.sendStatusUpdate(makeLocalUri(this.state.selfLink),
                this.state, statusUpdateCompletion, STATUS_UPDATE_RETRIES);
    }

    /**
     * POSTs an rpm query for the framework package to the device's rpm task service; the query's
     * outcome sets isDeviceRestUpgradeCompatible before the step advances.
     */
    private void getRestCompatibility() {
        RestRequestCompletion rpmTaskCompatibleCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // This local state is the remote rpm task, not this worker's state; its id is used
                // to poll that task.
                RpmTaskState state = operation.getTypedBody(RpmTaskState.class);
                // Polling starts at once, with RPM_QUERY_RETRIES polls allowed.
                pollForRemoteTaskComplete(state.id, RPM_QUERY_RETRIES);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // A missing rpm task service is treated as an unknown revision, which leads to the
                // root-access upgrade path rather than a failure.
                if (404 == operation.getStatusCode()) {
                    // rpm task worker does not exist on the device
                    assessRpmUpgradeCompatible(null);
                    transition();
                    handleChassisFrameworkUpgradeStep();
                    return;
                }
                // An unresponsive device service is treated like a missing one: revision unknown,
                // step advances.
                if (502 == operation.getStatusCode() || 503 == operation.getStatusCode()) {
                    // restjavad is not responding
                    getLogger().warningFmt("restjavad on %s is not responding. error: %s",
                            state.internalAddress, ex.getMessage());
                    assessRpmUpgradeCompatible(null);
                    transition();
                    handleChassisFrameworkUpgradeStep();
                    return;
                }
                // Any other failure ends the whole task.
                failTask(RestHelper.throwableStackToString(ex));
            }
        };

        RestOperation post = createRemoteTaskOperation(rpmTaskCompatibleCompletion,
                RestHelper.buildUri("https", state.internalAddress, "mgmt", RpmTaskCollectionWorker.WORKER_URI_PATH));
        post.setBody(this.createRpmQueryPost("f5-rest-java-libs"));

        sendPost(post);
    }

    /**
     * Reads the remote rpm task once; while it is still CREATED or STARTED a new poll is scheduled
     * with one fewer retry.
     */
    private void pollForRemoteTaskComplete(final UUID taskId, final int retries) {
        RestRequestCompletion rpmTaskCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                RpmTaskState pollState = operation.getTypedBody(RpmTaskState.class);

                if (pollState.status == TaskItemState.Status.CREATED
                        || pollState.status == TaskItemState.Status.STARTED) {
                    // reschedule
                    schedulePoll(taskId, retries - 1);
                } else if (pollState.status == TaskItemState.Status.FINISHED) {
                    // FINISHED is the only status that records compatibility and advances the
                    // step; any other status fails the task.
                    assessRpmUpgradeCompatible(operation.getTypedBody(RpmTaskState.class));
                    transition();
                    handleChassisFrameworkUpgradeStep();
                } else {
                    failTask(String.format("rpm task on host %s failed with status %s and error %s",
                            state.internalAddress, pollState.status, pollState.errorMessage));
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                failTask(String.format("poll to rpm task on host %s failed: %s",
                        state.internalAddress, RestHelper.throwableStackToString(ex)));
            }
        };

        RestOperation get = createRemoteTaskOperation(rpmTaskCompletion,
                RestHelper.buildUri("https", state.internalAddress, "mgmt",
                        RpmTaskCollectionWorker.WORKER_URI_PATH, taskId.toString()));
        sendGet(get);
    }

    private void schedulePoll(final UUID taskId, final int retries) {
        // Retries count down from 10: the poll with retries 1 schedules 0 and the task fails, so
        // at most 10 GETs are made, about 1 s apart.
        if (retries <= 0) {
            failTask(String.format("timed out getting framework revision on device %s", state.internalAddress));
            return;
        }
        Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                pollForRemoteTaskComplete(taskId, retries);
            }
        };

        // Runs once after POLL_DELAY_MS; each poll schedules at most one follow-up.
        scheduleTaskOnce(pollTask, POLL_DELAY_MS);
    }

    /**
     * Signs with the posted admin credentials when both are present; otherwise it sends an
     * identified request as admin with no password.
     */
    private RestOperation createRemoteTaskOperation(RestRequestCompletion completionHandler, URI uri) {
        RestOperation operation;
        if (isUsingCredentials()) {
            operation = RestOperation.createSigned()
                    .setBasicAuthorization(state.adminUser, adminPassword);
        } else {
            // Without credentials, use the admin user with an empty password
            operation = RestOperation.createIdentified()
                    .setBasicAuthorization("admin", "");
        }

        operation.setCompletion(completionHandler);
        operation.setUri(uri);
        return operation;
    }

    /**
     * Builds an rpm QUERY request for just the named package.
     */
    private RpmTaskState createRpmQueryPost(String packageName) {
        RpmTaskState state = new RpmTaskState();
        state.operation = RpmTaskState.RpmOperation.QUERY;
        state.rpmPackages = new ArrayList<String>();
        state.rpmPackages.add(packageName);
        return state;
    }

    /**
     * Sets isDeviceRestUpgradeCompatible from the query result; a null response or a package with
     * no version means unknown and sets false.
     */
    private void assessRpmUpgradeCompatible(RpmTaskState rpmTaskResponse) {
        if (rpmTaskResponse == null) {
            this.isDeviceRestUpgradeCompatible = false;
            getLogger().infoFmt("Framework on device %s is at revision unknown", this.state.internalAddress);
            return;
        }

        // An empty response is logged but the flag is left as it was, which is false since only
        // this method sets it.
        if (rpmTaskResponse.queryResponse.isEmpty()) {
            getLogger().severeFmt("Unexpected empty response from rpm-task framework revision query");
            return;
        }
        // Only the first query result is read, since one package was queried.
        RpmPackageInformation frameworkPackageInfo = rpmTaskResponse.queryResponse.get(0);
        // A package that is not installed has no revision: unknown, as above.
        if (frameworkPackageInfo.version == null) {
            this.isDeviceRestUpgradeCompatible = false;
            getLogger().infoFmt("Framework on device %s is at revision unknown", this.state.internalAddress);
            return;
        }
        getLogger().infoFmt("Framework on device %s is at revision %s-%s",
                this.state.internalAddress, frameworkPackageInfo.version, frameworkPackageInfo.release);

        // Logged revision aside, only the threshold comparison decides the upgrade path.
        this.isDeviceRestUpgradeCompatible = isKnownRestCompatibleRevision(frameworkPackageInfo);
    }

    /**
     * Checks thresholds from newest to oldest, so the first one the device is not older than
     * decides: compatible, excepted, compatible, then everything older is not compatible.
     */
    private boolean isKnownRestCompatibleRevision(RpmPackageInformation frameworkPackageInfo) {
        if (!RestHelper.isLocalRpmNewer(ALPINE_RPM_TASK_COMPATIBLE, frameworkPackageInfo)) {
            // at or after the alpine compatible revision: rest upgrade compatible
            return true;
        } else if (!RestHelper.isLocalRpmNewer(VANCOUVER_MAINT_RPM_TASK_EXCEPTION, frameworkPackageInfo)) {
            // between the exception revision and alpine: not rest upgrade compatible
            return false;
        } else if (!RestHelper.isLocalRpmNewer(VANCOUVER_RPM_TASK_COMPATIBLE, frameworkPackageInfo)) {
            // between the vancouver compatible revision and the exception: rest upgrade compatible
            return true;
        } else {
            // before the vancouver compatible revision: not rest upgrade compatible
            return false;
        }
    }

    /**
     * True only when both admin user and password are non-empty, which isValidPost guarantees go
     * together.
     */
    private boolean isUsingCredentials() {
        return (this.state.adminUser != null && !this.state.adminUser.isEmpty() && this.adminPassword != null && !this.adminPassword.isEmpty());
    }

}
