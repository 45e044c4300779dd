/*
 * Runs one framework upgrade task through a small state machine: a single accepted POST fills the
 * task state, and the worker first asks the non-root upgrade collection to run a task, then, if
 * that fails, the root access collection. Each step first sends a status update to the task
 * collection, and that update's completion runs the handler for the step then stored in the step
 * field. Completions of the upgrade tasks set lastTaskSucceeded and call transition, which picks
 * the next step. Passwords live only in fields and are removed from the state that is sent and
 * stored, so a restarted task cannot resume. The worker unregisters itself on FINISHED, on FAILED,
 * and on a rejected POST.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestErrorResponse;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorker;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This worker attempts a non-root framework upgrade and, if that fails, falls back to
 * a root access framework upgrade.
 */
public class DiscoveryFrameworkUpgradeTaskWorker extends RestWorker {

    /**
     * The step moves from START_FRAMEWORK_UPGRADE to FINISHED or to
     * START_ROOT_ACCESS_FRAMEWORK_UPGRADE, and from there to FINISHED or FAILED. A null step means
     * no POST has been accepted yet.
     */
    public static enum DiscoveryFrameworkUpgradeStep {
        START_FRAMEWORK_UPGRADE,
        START_ROOT_ACCESS_FRAMEWORK_UPGRADE,
        FINISHED,
        FAILED
    }

    // the current step of this task
    private DiscoveryFrameworkUpgradeStep step = null;

    /**
     * The body of every status update. It is replaced by the accepted POST body or by the stored
     * state loaded at start.
     */
    private RootAccessFrameworkUpgradeState state = new RootAccessFrameworkUpgradeState();
    // passwords are kept in memory only, they are removed from the stored state
    private String adminPassword = null;
    /**
     * Used only on the root access route, which requires it to be non-null and non-empty.
     */
    private String rootPassword = null;
    // outcome of the last upgrade task
    private boolean lastTaskSucceeded = true;

    /**
     * Retries for each task status update.
     */
    private static final int STATUS_UPDATE_RETRIES = 40;
    /**
     * Combined timeout of the non-root and the root access framework upgrade tasks.
     */
    public static final long TIMEOUT_MILLIS = FrameworkUpgradeTaskWorker.TIMEOUT_MILLIS
            + RootAccessFrameworkUpgradeTaskWorker.TIMEOUT_MILLIS;

    /**
     * Shared by the retry count below, so the polling covers about the whole root access timeout.
     */
    private static final int ROOT_ACCESS_FRAMEWORK_UPGRADE_POLL_INTERVAL_MS = (int)TimeUnit.SECONDS.toMillis(15);
    /**
     * The cast applies to the timeout before the division, and integer division drops any rest: a
     * 100000 ms timeout gives 6 polls, which cover only 90 s.
     */
    private static final int ROOT_ACCESS_FRAMEWORK_UPGRADE_RETRIES = (int)RootAccessFrameworkUpgradeTaskWorker.TIMEOUT_MILLIS
            / ROOT_ACCESS_FRAMEWORK_UPGRADE_POLL_INTERVAL_MS;

    /**
     * Also used as the divisor on the next line, so changing it changes the number of polls.
     */
    private static final int FRAMEWORK_UPGRADES_POLL_INTERVAL_MS = (int)TimeUnit.SECONDS.toMillis(15);
    /**
     * Computed like the root access count: the non-root timeout divided by 15000 ms, rounded down.
     */
    private static final int FRAMEWORK_UPGRADE_RETRIES = (int)FrameworkUpgradeTaskWorker.TIMEOUT_MILLIS
            / FRAMEWORK_UPGRADES_POLL_INTERVAL_MS;

    /**
     * Reads lastTaskSucceeded, which the upgrade completions set just before they call this. The
     * caller then runs handleDiscoveryFrameworkUpgradeStep for the new step.
     */
    private void transition() {
        DiscoveryFrameworkUpgradeStep oldStep = this.step;
        switch(this.step) {
            case START_FRAMEWORK_UPGRADE:
                if (this.lastTaskSucceeded) {
                    this.step = DiscoveryFrameworkUpgradeStep.FINISHED;
                    this.state.status = TaskItemState.Status.FINISHED;
                } else {
                    // the non-root upgrade failed, so try the root access framework upgrade
                    this.step = DiscoveryFrameworkUpgradeTaskWorker.DiscoveryFrameworkUpgradeStep.START_ROOT_ACCESS_FRAMEWORK_UPGRADE;
                }
                break;
            case START_ROOT_ACCESS_FRAMEWORK_UPGRADE:
                // The root access completion sets lastTaskSucceeded back to true before it calls
                // this, because the failed non-root attempt left it false.
                if (this.lastTaskSucceeded) {
                    this.step = DiscoveryFrameworkUpgradeStep.FINISHED;
                    this.state.status = TaskItemState.Status.FINISHED;
                } else {
                    // if we reach this step and fail, we've failed
                    failTask("both upgrades failed");
                }
                break;
            // The step stays unchanged, so the handler that follows runs the same terminal step
            // again.
            default:
                /* FINISHED & FAILED are terminal states */
                getLogger().warningFmt("Should not transition from %s.", this.step.toString());
                break;
        }
        // On the failure branch, failTask has already set the step to FAILED, so this logs
        // START_ROOT_ACCESS_FRAMEWORK_UPGRADE to FAILED.
        getLogger().fineFmt("Transitioned from %s to %s.", oldStep.toString(), this.step.toString());
    }

    @Override
    protected void onStartCompleted(Object loadedState, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {
        // The kind and selfLink are set on the initial state before startup. The selfLink is later
        // turned back into a local URI for each status update.
        super.makeKind(getUri().getPath(), this.state);
        this.state.selfLink = makePublicUri(getUri());
        super.onStart(getServer());
        // With no stored state, nothing runs until a POST arrives.
        if (loadedState != null) {
            this.state = (RootAccessFrameworkUpgradeState) loadedState;
            // A stored adminUser means a task had been posted. Its passwords were held only in
            // fields and are gone after a restart, so the task is failed rather than resumed.
            if (this.state.adminUser != null && !this.state.adminUser.isEmpty()) {
                this.state.errorMessage = "Unable to restart this discovery framework upgrade task after restart. ";
                // Passwords are cleared before the state is ever stored, so a stored password is
                // reported and removed.
                if (this.state.adminPassword != null) {
                    this.state.adminPassword = null;
                    this.state.errorMessage = this.state.errorMessage.concat("Unexpected storage contents!");
                }
                this.step = DiscoveryFrameworkUpgradeTaskWorker.DiscoveryFrameworkUpgradeStep.FAILED;
                this.state.status = TaskItemState.Status.FAILED;
                // Sends the FAILED status. That update's completion calls handleFailed, which
                // unregisters the worker.
                handleDiscoveryFrameworkUpgradeStep(); // Immediately move to FAILED status
            } else {
                // Starts over at the first step. The in-memory password fields are still null
                // here.
                this.state.errorMessage = null;
                this.state.status = TaskItemState.Status.CREATED;
                this.step = DiscoveryFrameworkUpgradeTaskWorker.DiscoveryFrameworkUpgradeStep.START_FRAMEWORK_UPGRADE;
                handleDiscoveryFrameworkUpgradeStep(); // start into motion
            }
        }
    }

    @Override
    public void onPost(RestOperation incomingPostRequest) {
        // The step is set only when a POST is accepted, so any later POST gets a 400.
        if (this.step != null) {
            incomingPostRequest.setStatusCode(400);
            incomingPostRequest.fail(new IllegalStateException(
                    "Only one post is supported per task."));
            return;
        }
        RootAccessFrameworkUpgradeState post = incomingPostRequest.getTypedBody(RootAccessFrameworkUpgradeState.class);
        // The body could not be read as a task state, so the task can never start and the worker
        // removes itself.
        if (post == null) {
            incomingPostRequest.fail(new IllegalArgumentException(String.format(
                    "invalid post body %s", incomingPostRequest.getBodyAsString())));
            getServer().unRegisterWorker(this);
            return;
        }
        if (!isValidPost(incomingPostRequest)) {
            /* isValidPost(incomingPost) set the operation's failure already */
            getServer().unRegisterWorker(this);
            return;
        }
        this.state = post;
        this.state.startTime = new Date();
        this.state.status = TaskItemState.Status.STARTED;
        // keep the passwords in RAM, but get them off disk.
        this.adminPassword = this.state.adminPassword;
        this.rootPassword = this.state.rootPassword;
        // These checks only log. The real rejection of missing root credentials happens in
        // postToRootAccessFrameworkUpgradeWorker.
        if (Boolean.TRUE.equals(this.state.automaticallyUpdateFramework)) {
            if (this.rootPassword == null) {
                getLogger().infoFmt("No root password provided for framework upgrade of %s.", this.state.internalAddress);
            } else if (this.state.rootUser == null) {
                getLogger().infoFmt("No root user provided for framework upgrade of %s.", this.state.internalAddress);
            }
        }
        // Cleared before the first status update, so no stored or reported copy of the state holds
        // a password.
        this.state.adminPassword = null;
        this.state.rootPassword = null;

        this.step = DiscoveryFrameworkUpgradeStep.START_FRAMEWORK_UPGRADE;
        // The caller gets its response at once. Progress is reported afterward through status
        // updates.
        incomingPostRequest.complete(); // complete the post before the upgrade runs
        handleDiscoveryFrameworkUpgradeStep(); // start into motion
    }

    /**
     * Its possible that one of the upgrade workers does not recognize the starting post body,
     * the post is only rejected if neither of them accepts it.
     */
    private static boolean isValidPost(RestOperation incomingPost) {
        // The same body is read as each worker's state type. The combined error below reads the
        // errorMessage field of each parsed state.
        FrameworkUpgradeState frameworkUpgradeState = incomingPost.getTypedBody(FrameworkUpgradeState.class);
        RootAccessFrameworkUpgradeState rootAccessFrameworkUpgradeState = incomingPost.getTypedBody(RootAccessFrameworkUpgradeState.class);
        boolean frameworkUpgradeStateIsValid = FrameworkUpgradeTaskWorker.isValidPost(frameworkUpgradeState);
        boolean rootAccessFrameworkUpgradeStateIsValid = RootAccessFrameworkUpgradeTaskWorker.isValidPost(rootAccessFrameworkUpgradeState);
        // One accepting worker is enough. For example, a body valid only for the root access
        // worker is still taken, and the non-root attempt simply fails first.
        if (frameworkUpgradeStateIsValid || rootAccessFrameworkUpgradeStateIsValid) {
            return true;
        }
        if (!frameworkUpgradeStateIsValid && !rootAccessFrameworkUpgradeStateIsValid) {
            String combinedError = String.format("Post can't be accepted for FramworkUpgradeTaskWorker (%s) or "
                            + "RootAccessFrameworkUpgradeTaskWorker (%s)", frameworkUpgradeState.errorMessage,
                    rootAccessFrameworkUpgradeState.errorMessage);
            // The response body becomes the parsed non-root state, so the caller sees its fields
            // along with the combined error.
            incomingPost.setBody(frameworkUpgradeState);
            incomingPost.fail(new IllegalStateException(combinedError));
        } else if (!frameworkUpgradeStateIsValid) {
            incomingPost.setBody(frameworkUpgradeState);
            incomingPost.fail(new IllegalStateException(frameworkUpgradeState.errorMessage));
        } else {
            incomingPost.setBody(rootAccessFrameworkUpgradeState);
            incomingPost.fail(new IllegalStateException(rootAccessFrameworkUpgradeState.errorMessage));
        }
        return false;
    }

    /**
     * Sends a status update of the task, then runs the handler for the current step.
     */
    private void handleDiscoveryFrameworkUpgradeStep() {
        // If the status update fails while the step is already FAILED, the worker just
        // unregisters. Otherwise failTask sends a FAILED update, and if that update also fails it
        // ends here through the first branch, so the updates never repeat endlessly.
        RestRequestCompletion statusUpdateCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                if (step == DiscoveryFrameworkUpgradeStep.FAILED) {
                    handleFailed();
                    return;
                }
                failTask(String.format("status update failed, ex=%s", RestHelper.throwableStackToString(ex)));
            }

            @Override
            public void completed(RestOperation operation) {
                // Reads the step when the update completes, which is the step set before the
                // update was sent.
                switch(DiscoveryFrameworkUpgradeTaskWorker.this.step) {
                    case START_FRAMEWORK_UPGRADE:
                        DiscoveryFrameworkUpgradeTaskWorker.this.postToFrameworkUpgradeWorker();
                        break;
                    case START_ROOT_ACCESS_FRAMEWORK_UPGRADE:
                        DiscoveryFrameworkUpgradeTaskWorker.this.postToRootAccessFrameworkUpgradeWorker();
                        break;
                    case FINISHED:
                        DiscoveryFrameworkUpgradeTaskWorker.this.handleFinished();
                        break;
                    case FAILED:
                        DiscoveryFrameworkUpgradeTaskWorker.this.handleFailed();
                        break;
                    default:
                        break;
                }
            }
        };
        // A status update is sent before every step's work, so the task collection shows each
        // state, including the final one, before anything else happens. It is retried up to 40
        // times.
        TaskCollectionWorker.sendStatusUpdate(makeLocalUri(this.state.selfLink), this.state, statusUpdateCompletion, STATUS_UPDATE_RETRIES);
    }

    /**
     * To go the non-root framework upgrade route, simply copy the state that we got on
     * POST, and send the needed information along.
     *
     */
    private void postToFrameworkUpgradeWorker() {
        // The non-root POST carries admin credentials, address, product and the automatic-update
        // flag, but no root credentials.
        FrameworkUpgradeState postState = new FrameworkUpgradeState();
        postState.adminPassword = this.adminPassword;
        postState.adminUser = this.state.adminUser;
        postState.automaticallyUpdateFramework = this.state.automaticallyUpdateFramework;
        postState.internalAddress = this.state.internalAddress;
        postState.product = this.state.product;

        URI frameworkUpgradeTaskWorkerUri = RestHelper.buildLocalUriSafe(getServer(),
                FrameworkUpgradeTaskCollectionWorker.WORKER_URI_PATH);

        // The completion below is called only after the created task has been polled to an end, or
        // after the polls run out.
        RestRequestCompletion taskFinishedCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // Marking the attempt failed makes transition choose the root access step, not
                // FAILED.
                DiscoveryFrameworkUpgradeTaskWorker.this.lastTaskSucceeded = false;
                RestErrorResponse errorResponse = operation.getTypedBody(RestErrorResponse.class);

                FrameworkUpgradeState errorState = errorResponse == null ? null : RestOperation
                        .fromJson(errorResponse.getOriginalRequestBody(), FrameworkUpgradeState.class);
                // When the error response holds the original request body, its errorMessage is
                // used; otherwise the exception message is. The root access route quotes this text
                // if it cannot run.
                DiscoveryFrameworkUpgradeTaskWorker.this.state.errorMessage = errorState == null ? ex.getMessage() : errorState.errorMessage;

                DiscoveryFrameworkUpgradeTaskWorker.this.transition();
                DiscoveryFrameworkUpgradeTaskWorker.this.handleDiscoveryFrameworkUpgradeStep();
            }

            @Override
            public void completed(RestOperation relevantNotification) {
                // lastTaskSucceeded is still true here, because only the failure path above sets
                // it false, so transition picks FINISHED.
                DiscoveryFrameworkUpgradeTaskWorker.this.transition();
                DiscoveryFrameworkUpgradeTaskWorker.this.handleDiscoveryFrameworkUpgradeStep();
            }
        };
        RestOperation postOp = RestOperation.create().setBody(postState)
                .setCompletion(TaskCollectionWorker.makeCompletionThatWaitsForTaskComplete(FRAMEWORK_UPGRADE_RETRIES, FRAMEWORK_UPGRADES_POLL_INTERVAL_MS, taskFinishedCompletion, this))
                .setUri(frameworkUpgradeTaskWorkerUri);
        this.sendPost(postOp);
    }

    /**
     * Marks the task as failed with the given message and reports the failed status.
     */
    private void failTask(String errorMsg) {
        // The step and status are set to FAILED before the update is sent, so the update's
        // completion calls handleFailed.
        this.state.errorMessage = errorMsg;
        this.step = DiscoveryFrameworkUpgradeTaskWorker.DiscoveryFrameworkUpgradeStep.FAILED;
        this.state.status = TaskItemState.Status.FAILED;
        handleDiscoveryFrameworkUpgradeStep();
    }

    /**
     * If the non-Root framework upgrade task was unable to upgrade the framework, and
     * given the automaticallyUpdateFramework is true, and there are valid root credentials,
     * then let's try the root upgrade route.
     *
     */
    private void postToRootAccessFrameworkUpgradeWorker() {
        // A null flag counts as false, so the task fails and the message quotes the non-root error
        // stored earlier.
        if (!Boolean.TRUE.equals(this.state.automaticallyUpdateFramework)) {
            String errorMessage = String.format(
                    "Framework upgrade failed with '%s' and root credentials were not provided to attempt root framework upgrade.",
                    this.state.errorMessage);
            failTask(errorMessage);
        } else if (this.rootPassword == null || this.rootPassword.isEmpty() ||
                this.state.rootUser == null || this.state.rootUser.isEmpty()) {
            failTask("Root credentials are required for this REST framework upgrade.");
        } else {
            // The root access POST carries both credential pairs and the address, but no product
            // and no automatic-update flag.
            RootAccessFrameworkUpgradeState postState = new RootAccessFrameworkUpgradeState();
            postState.adminPassword = this.adminPassword;
            postState.rootPassword = this.rootPassword;
            postState.adminUser = this.state.adminUser;
            postState.rootUser = this.state.rootUser;
            postState.internalAddress = this.state.internalAddress;

            URI rootAccessFrameworkUpgradeTaskWorkerUri = RestHelper.buildLocalUriSafe(getServer(),
                    RootAccessFrameworkUpgradeTaskCollectionWorker.WORKER_URI_PATH);

            RestRequestCompletion taskFinishedCompletion = new RestRequestCompletion() {

                @Override
                public void failed(Exception ex, RestOperation operation) {

                    // A failed root access attempt goes straight to FAILED, without transition,
                    // using the message from the error response when there is one.
                    RestErrorResponse failureBody = operation.getTypedBody(RestErrorResponse.class);
                    DiscoveryFrameworkUpgradeTaskWorker.this.failTask(failureBody == null ? ex.getMessage() : failureBody.getMessage());
                }

                @Override
                public void completed(RestOperation relevantNotification) {
                    // Resets the flag left false by the non-root failure, so transition picks
                    // FINISHED.
                    DiscoveryFrameworkUpgradeTaskWorker.this.lastTaskSucceeded = true;
                    DiscoveryFrameworkUpgradeTaskWorker.this.transition();
                    DiscoveryFrameworkUpgradeTaskWorker.this.handleDiscoveryFrameworkUpgradeStep();
                }
            };

            RestOperation postOp = RestOperation.create()
                    .setBody(postState)
                    .setUri(rootAccessFrameworkUpgradeTaskWorkerUri)
                    .setCompletion(TaskCollectionWorker.makeCompletionThatWaitsForTaskComplete(ROOT_ACCESS_FRAMEWORK_UPGRADE_RETRIES, ROOT_ACCESS_FRAMEWORK_UPGRADE_POLL_INTERVAL_MS, taskFinishedCompletion, this));
            sendPost(postOp);
        }
    }

    /**
     * Runs only after the FINISHED status update completes, so the final status is sent before the
     * worker leaves the server.
     */
    private void handleFinished() {
        getServer().unRegisterWorker(this);
    }

    /**
     * Also called from the status-update failure path, so the worker unregisters even when the
     * FAILED status could not be sent.
     */
    private void handleFailed() {
        getServer().unRegisterWorker(this);
    }
}
