/*
 * Runs one asynchronous RPM deployment to a remote device as a step machine kept in the state
 * document: check installed package versions, upload, install, optionally restart the remote REST
 * server, then report success or failure. A POST validates the body, stores it as state and starts
 * the chain. handleDeployment stores the state through a status update and then dispatches on
 * state.step. Each step handler either calls transition() and handleDeployment() when it finishes
 * or sets FAILURE. Remote calls are chained through completion callbacks and scheduleTaskOnce
 * polls, and a 30-minute audit fails the task when the stored generation stops changing.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestFileSender;
import com.f5.rest.common.RestFileTransferInformation;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.PackageDeploymentItemState.DeploymentStep;
import com.f5.rest.workers.RpmPackageInformation.InstallationStatus;
import com.f5.rest.workers.RpmTaskState.RpmOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;
import com.f5.rest.workers.task.TaskItemState.Status;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker for a single deployment task: state, the password and the working file list belong to the
 * instance, and the instance refuses a second POST and unregisters itself once the task ends.
 */
public class PackageDeploymentTaskWorker extends RestWorker {
    /**
     * Delay between successive polls of the remote RPM task and diagnostics workers, and between
     * install status retries.
     */
    private static final int POLL_DELAY_MS = 1000;
    /**
     * Number of diagnostics polls allowed while waiting for the remote server to come back; with
     * each poll scheduled POLL_DELAY_MS after the last, this is at least about 180 seconds of
     * waiting.
     */
    public static final int RESTART_RETRIES = 180;
    /**
     * 30 minutes is 1,800,000 ms; the audit fires once per interval and re-arms only while the
     * generation keeps changing.
     */
    private static final int AUDIT_TIMER_MS = (int) TimeUnit.MINUTES.toMillis(30);
    /**
     * The first query poll uses 20 and each pending reply lowers it by one, so a 20th reply that
     * still shows CREATED or STARTED ends the step with FAILURE.
     */
    private static final int RPM_QUERY_RETRIES = 20;
    /**
     * Install status GETs start at 60 and count down on both pending replies and failed GETs; a
     * call that reaches 0 fails the task.
     */
    private static final int INSTALLATION_STATUS_RETRIES = 60;
    /**
     * Retry count that handleDeployment hands to sendStatusUpdate; the per-file updates before
     * upload and install pass none.
     */
    private static final int STATUS_UPDATE_RETRIES = 40;

    public static final String UPLOAD_FAILED_ERROR_MSG = "Failed to upload";
    /**
     * Filled with the local RPM path and the stack trace of the upload error.
     */
    private static final String UPLOAD_FAILED_ERROR_MSG_FMT = "Failed to upload %s\n%s";

    /**
     * Passed as the chunk byte count, so each upload chunk carries 1024 * 512 = 524,288 bytes.
     */
    private static final int DEFAULT_FILE_UPLOAD_CHUNK_SIZE_KB = 1024 * 512;
    public static final String PACKAGE_SUFFIX = "rpm";

    /**
     * Task document that every status update sends; it is replaced by the validated POST body, and
     * its null status is what lets the first POST start the task.
     */
    private PackageDeploymentItemState state = new PackageDeploymentItemState();

    /**
     * Message from the last failed validation, used as the text of the rejection.
     */
    private String errors = null;
    /**
     * Administrator password taken out of the POST body so that the state sent in status updates
     * carries none; createRemoteOperation reads it from here.
     */
    private String adminPassword = null;
    /**
     * Working copy of the requested RPM paths, pruned of packages that need no install; the upload
     * and install steps walk it by index.
     */
    private List<String> rpmFilesToDeploy = null;

    /**
     * Accepts the one POST that starts this task; the response is completed before any deployment
     * work runs.
     */
    @Override
    public void onPost(RestOperation incomingPostRequest) {
        PackageDeploymentItemState postBody = incomingPostRequest
                .getTypedBody(PackageDeploymentItemState.class);

        if (!isValidPostBody(postBody)) {
            // Reject the request with the validation error and drop this worker.
            incomingPostRequest.fail(new IllegalArgumentException(this.errors));
            // A rejected worker never starts, so it is removed from the server instead of waiting
            // for a later request.
            getServer().unRegisterWorker(this);
            return;
        }

        startNewDeploymentTask(incomingPostRequest);
        // Generation 1 is the baseline for the watchdog; if the stored generation is still 1 when
        // the timer fires, the task is marked failed.
        auditTask(1);
    }

    /**
     * Checks run in order and stop at the first failure, which writes its message into errors; for
     * example, a body with an address and files but a user name and an empty password fails only
     * the last check.
     */
    private boolean isValidPostBody(PackageDeploymentItemState postBody) {
        if (postBody == null) {
            this.errors = "Must provide a body of type PackageDeploymentItemState";
            return false;
        }

        if (postBody.deviceAddress == null) {
            this.errors = "Must provide an address.";
            return false;
        }

        // Null and empty lists both fail, so later steps can assume rpmFilesToDeploy starts
        // non-empty.
        if ((postBody.rpmFiles == null) || postBody.rpmFiles.isEmpty()) {
            this.errors = "Must provide one or more RPM files to deploy.";
            return false;
        }

        boolean isUserSet = (postBody.administratorUserName != null)
                && (!postBody.administratorUserName.isEmpty());
        boolean isPasswordSet = (postBody.administratorPassword != null)
                && (!postBody.administratorPassword.isEmpty());

        // Credentials must be both present or both absent; with both absent, remote calls use the
        // identified operation built in createRemoteOperation.
        if (isUserSet != isPasswordSet) {
            this.errors = String
                    .format("If %s has not been discovered, you must provide a user and password.",
                            postBody.deviceAddress);
            return false;
        }

        return true;
    }

    /**
     * Turns the POST body into the live task state and starts the step machine.
     */
    private void startNewDeploymentTask(RestOperation incomingPostRequest) {
        PackageDeploymentItemState postBody = incomingPostRequest
                .getTypedBody(PackageDeploymentItemState.class);

        // A non-null status means a task already started on this worker; the request is rejected
        // with 400 and the running task is left as it is.
        if (this.state.status != null) {
            incomingPostRequest.setStatusCode(400);
            incomingPostRequest.fail(new IllegalStateException(
                    "This worker does not accept POSTs after task has begun."));
            return;
        }

        // Fill in some fields programmatically.
        postBody.status = Status.STARTED;
        postBody.errorMessage = "";
        // Copying before clearing keeps the password for remote calls while the stored state holds
        // null.
        this.adminPassword = postBody.administratorPassword;
        postBody.administratorPassword = null;

        // A separate list, so pruning and indexing never alter postBody.rpmFiles in the state.
        this.rpmFilesToDeploy = new ArrayList<String>(postBody.rpmFiles);

        // A missing shouldDeploy means deploy; only an explicit FALSE turns the version check into
        // a check-only run that fails when updates are found.
        if (postBody.shouldDeploy == null) {
            postBody.shouldDeploy = Boolean.TRUE;
        }

        // Every task starts at the version check, which forceInstall may skip.
        postBody.step = DeploymentStep.GET_PACKAGE_VERSIONS;
        postBody.startTime = new Date();
        postBody.taskWorkerGeneration = null;

        // Completing before handleDeployment lets the caller get its answer at once while the
        // deployment runs through callbacks.
        incomingPostRequest.complete();

        // state is replaced only after the request completes, and every later handler reads it
        // from here.
        this.state = postBody;
        handleDeployment();
    }

    /**
     * Watchdog armed once per interval: after AUDIT_TIMER_MS it GETs this task's own state and
     * compares its generation with lastGeneration. A changed generation re-arms the audit with the
     * new value. An unchanged generation on a step other than SUCCESS or FAILURE marks the task
     * failed. Example: armed with 1 and the stored generation is now 7, so the audit re-arms with
     * 7; if the generation is still 7 thirty minutes later, the task fails.
     */
    private void auditTask(final long lastGeneration) {
        Runnable audit = new Runnable() {
            @Override
            public void run() {
                RestOperation getState = RestOperation
                        .create()
                        .setUri(makeLocalUri(state.selfLink))
                        .setCompletion(
                                new RestRequestCompletion() {
                                    @Override
                                    public void failed(Exception ex, RestOperation operation) {
                                        // Not being able to read its own state is treated as fatal
                                        // for the deployment.
                                        state.errorMessage = "Unable to GET package deployment state";
                                        state.step = DeploymentStep.FAILURE;
                                        handleDeployment();
                                    }

                                    @Override
                                    public void completed(RestOperation operation) {
                                        PackageDeploymentItemState currentState = operation
                                                .getTypedBody(PackageDeploymentItemState.class);

                                        // A body that does not map to the state type ends the
                                        // audit with an exception whose text says whether the body
                                        // was null, "{}" or something else.
                                        if (currentState == null) {
                                            String errorMessage = null;

                                            if (operation.getBodyAsString() == null) {
                                                errorMessage = "response body was null";
                                            } else if (operation.getBodyAsString().equals("{}")) {
                                                errorMessage = "response body was empty JSON";
                                            } else {
                                                errorMessage = "response body contained unexpected contents: "
                                                        + operation.getBodyAsString();
                                            }

                                            // Throwing here neither re-arms the audit nor changes
                                            // the step.
                                            throw new IllegalStateException(errorMessage);
                                        }

                                        long currentGeneration = currentState.generation;
                                        DeploymentStep currentStep = currentState.step;

                                        // A finished task needs no more auditing, so no new timer
                                        // is armed.
                                        if (currentStep == DeploymentStep.SUCCESS
                                                || currentStep == DeploymentStep.FAILURE) {
                                            // Let the worker finish.
                                            return;
                                        }

                                        if (currentGeneration != lastGeneration) {
                                            // make sure this package deployment instance
                                            // is
                                            // still
                                            // making progress
                                            auditTask(currentGeneration);
                                            return;
                                        }

                                        // If the generation has not changed, then
                                        // this package deployment task is hung.
                                        state.errorMessage = String
                                                .format("Package deployment failed to make progress from %s.",
                                                        currentStep.toString());
                                        state.step = DeploymentStep.FAILURE;
                                        handleDeployment();
                                    }
                                });

                sendGet(getState);
            }
        };

        // One-shot; the chain continues only through the re-arm inside completed.
        scheduleTaskOnce(audit, AUDIT_TIMER_MS);
    }

    /**
     * Central dispatcher: stores the current state through a status update and runs the handler
     * for state.step only after that update succeeds. Each step handler ends by changing the step
     * and calling back here, so every step change is stored before the next step starts.
     */
    private void handleDeployment() {
        TaskCollectionWorker.sendStatusUpdate(makeLocalUri(this.state.selfLink), this.state,
                new RestRequestCompletion() {

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().severe(
                                "Status update failed with error:\n"
                                        + RestHelper.throwableStackToString(ex));
                        // The full stack trace goes to the log; the state keeps a short message.
                        state.errorMessage = "Status update failed. To see the full error message, look in /var/log/restjavad.0.log";
                        // Goes straight to handleFailure instead of setting FAILURE and coming
                        // back here, because coming back here would first repeat the status update
                        // that just failed.
                        handleFailure();
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        // SUCCESS and FAILURE both end in sendFinalStatusUpdateAndUnregister; any
                        // other step value does nothing and the chain stops.
                        switch (state.step) {
                        case GET_PACKAGE_VERSIONS:
                            handleGetPackageVersionsStep();
                            break;
                        case UPLOAD:
                            handleUploadStep();
                            break;
                        case INSTALL:
                            handleInstallStep();
                            break;
                        case RESTART_SERVER:
                            handleRestartStep();
                            break;
                        case SUCCESS:
                            handleSuccess();
                            break;
                        case FAILURE:
                            handleFailure();
                            break;
                        default:
                            break;
                        }
                    }
                }, STATUS_UPDATE_RETRIES);
    }

    /**
     * Advances state.step one stage along GET_PACKAGE_VERSIONS, UPLOAD, INSTALL, RESTART_SERVER,
     * SUCCESS; callers must call handleDeployment afterwards to store and act on the new step.
     */
    private void transition() {
        DeploymentStep oldStep = this.state.step;

        switch (state.step) {
        case GET_PACKAGE_VERSIONS:
            // An empty list after version pruning skips straight to SUCCESS; for example, two
            // requested RPMs that are both current leave nothing to upload or install.
            if (rpmFilesToDeploy.isEmpty()) {
                this.state.step = DeploymentStep.SUCCESS;
            } else {
                this.state.step = DeploymentStep.UPLOAD;
            }
            break;
        case UPLOAD:
            this.state.step = DeploymentStep.INSTALL;
            break;
        case INSTALL:
            this.state.step = DeploymentStep.RESTART_SERVER;
            break;
        case RESTART_SERVER:
            this.state.step = DeploymentStep.SUCCESS;
            break;
        // SUCCESS and FAILURE are final, so the step is left unchanged and only a warning is
        // logged.
        default:
            getLogger().warningFmt("Should not transition from %s.", this.state.step.toString());
            return;
        }

        getLogger().fineFmt("Transitioned from %s to %s.", oldStep.toString(),
                this.state.step.toString());
    }

    /**
     * Either skips the version check or starts the remote RPM query, whose polling chain ends in
     * handleQueryFinished.
     */
    private void handleGetPackageVersionsStep() {
        // Only an explicit TRUE forces the install; the full list is kept, so transition moves on
        // to UPLOAD.
        if (Boolean.TRUE.equals(state.forceInstall)) {
            getLogger().fine("Skipping package version checks; force install");
            transition();
            handleDeployment();
            return;
        }

        sendPackageVersionRequest();
    }

    /**
     * Posts one QUERY task to the remote RPM task collection, listing the package name of every
     * file still to deploy, then polls that task until it ends.
     */
    private void sendPackageVersionRequest() {
        RpmTaskState request = new RpmTaskState();

        request.operation = RpmOperation.QUERY;
        request.rpmPackages = new ArrayList<String>();

        List<String> rpmBaseNames = new ArrayList<String>();

        for (String rpmFile : rpmFilesToDeploy) {
            // Only the last path element is kept; pruning later matches these basenames against
            // the full paths in rpmFilesToDeploy.
            String basename = new File(rpmFile).getName();
            rpmBaseNames.add(basename);

            // The query asks by package name, while rpmBaseNames keeps the file names so that
            // pruneRpmFiles can compare versions.
            String packageName = RpmHelper.getRpmPackageName(basename);

            request.rpmPackages.add(packageName);
        }

        RestRequestCompletion rpmTaskCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                state.errorMessage = String.format("Request to RPM tasks worker failed.\n%s\n%s",
                        RestHelper.throwableStackToString(ex), operation.toString());
                state.step = DeploymentStep.FAILURE;
                handleDeployment();
            }

            @Override
            public void completed(RestOperation operation) {
                // The POST reply carries the new task id; polling starts with the full
                // RPM_QUERY_RETRIES budget.
                pollForQueryCompletion(operation, rpmBaseNames, RPM_QUERY_RETRIES);
            }

        };

        // The target URI is https on the device address, under mgmt, plus the RPM task collection
        // path.
        RestOperation post = createRemoteOperation()
                .setBody(request)
                .setUri(RestHelper.buildUri("https", state.deviceAddress, "mgmt",
                        RpmTaskCollectionWorker.WORKER_URI_PATH))
                .setCompletion(rpmTaskCompletion);

        sendPost(post);
    }

    /**
     * Builds the base operation for every call to the remote device. When the user name and the
     * stored password are both non-empty, it is a signed operation with those credentials;
     * otherwise it is an identified operation with the admin user name.
     */
    private RestOperation createRemoteOperation() {
        RestOperation op;

        if (state.administratorUserName != null && !state.administratorUserName.isEmpty()
                && adminPassword != null && !adminPassword.isEmpty()) {
            op = RestOperation
                    .createSigned()
                    .setBasicAuthorization(state.administratorUserName, adminPassword);
        } else {
            op = RestOperation.createIdentified().setBasicAuthorization("admin", "");
        }

        return op;
    }

    /**
     * Sends one GET for the query task named by the id in the original POST reply and dispatches
     * on its status. A pending status schedules another poll with one retry fewer, FINISHED moves
     * on to handleQueryFinished, and FAILED or any other status fails the task.
     */
    private void pollForQueryCompletion(final RestOperation postToRpmQuery,
            final List<String> rpmBasenames, final int retries) {
        // The original POST reply is kept and re-read on every poll, so each retry builds the same
        // task URI.
        final RpmTaskState pollResponse = postToRpmQuery.getTypedBody(RpmTaskState.class);

        URI taskUri = RestHelper.buildUri("https", this.state.deviceAddress, "mgmt",
                RpmTaskCollectionWorker.WORKER_URI_PATH, pollResponse.id.toString());

        RestOperation poll = createRemoteOperation();

        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warning(
                        "POLL to RPM tasks worker failed " + RestHelper.throwableStackToString(ex));

                // A failed GET is not retried and sets no errorMessage; the task fails with
                // whatever message it already had.
                state.step = DeploymentStep.FAILURE;
                handleDeployment();
            }

            @Override
            public void completed(RestOperation get) {
                RpmTaskState pollResponse = get.getTypedBody(RpmTaskState.class);
                if (pollResponse.status == Status.CREATED
                        || pollResponse.status == Status.STARTED) {
                    // The counter is lowered here, so the check against zero in
                    // scheduleAnotherPoll decides when to stop.
                    scheduleAnotherPoll(postToRpmQuery, rpmBasenames, retries - 1);
                } else if (pollResponse.status == Status.FINISHED) {
                    handleQueryFinished(pollResponse, rpmBasenames);
                } else if (pollResponse.status == Status.FAILED) {
                    state.step = DeploymentStep.FAILURE;
                    handleDeployment();
                } else {
                    getLogger().warning("unexpected status: " + pollResponse.status.toString());
                    state.step = DeploymentStep.FAILURE;
                    handleDeployment();
                }
            }
        };

        poll.setUri(taskUri).setCompletion(completion);

        sendGet(poll);
    }

    /**
     * Waits POLL_DELAY_MS and polls again, or fails with "rpm query took too long" once retries
     * reaches zero.
     */
    private void scheduleAnotherPoll(final RestOperation postToRpmQuery,
            final List<String> rpmBasenames, final int retries) {

        if (retries <= 0) {
            state.step = DeploymentStep.FAILURE;
            state.errorMessage = "rpm query took too long";
            handleDeployment();
            return;
        }

        Runnable pollTask = new Runnable() {

            @Override
            public void run() {
                pollForQueryCompletion(postToRpmQuery, rpmBasenames, retries);
            }
        };

        scheduleTaskOnce(pollTask, POLL_DELAY_MS);
    }

    /**
     * Applies the query result. A missing or empty list of installed packages fails the task.
     * Otherwise files that are already current are pruned, and the step moves on, or fails when
     * shouldDeploy is FALSE and updates were found.
     */
    private void handleQueryFinished(RpmTaskState pollResponse, List<String> rpmBasenames) {
        if (pollResponse.queryResponse == null) {
            getLogger().warning(
                    "Response from RPM tasks worker didn't contain a query response field.");
            state.step = DeploymentStep.FAILURE;
            handleDeployment();
            return;
        }

        if (pollResponse.queryResponse.isEmpty()) {
            getLogger().warning(
                    "Response from RPM tasks worker didn't contain any query responses.");
            state.step = DeploymentStep.FAILURE;
            handleDeployment();
            return;
        }

        // Pruning removes files from rpmFilesToDeploy, so the checks below see only the files that
        // still need an install.
        pruneRpmFiles(pollResponse, rpmBasenames);

        // Built before the branches, so both the deploy log and the warning for a check-only run
        // name the same files.
        String readableRpmFilesList = makeReadableRpmFileList(rpmFilesToDeploy);
        if (rpmFilesToDeploy.isEmpty()) {
            getLogger().infoFmt("Found no RPMs in need of update");
            transition();
        } else if (Boolean.FALSE.equals(state.shouldDeploy)) {
            getLogger().warningFmt(
                    String.format("Outdated RPMs not being deployed: %s", readableRpmFilesList));
            state.errorMessage = String.format("Found RPMs in need of update");
            state.step = DeploymentStep.FAILURE;
        } else {
            getLogger().infoFmt("Deploying " + readableRpmFilesList);
            transition();
        }

        // One call covers all three branches: it stores the new step, or FAILURE, and dispatches
        // on it.
        handleDeployment();
    }

    /**
     * Joins the entries with ", "; for example, ["/a/x.rpm", "/b/y.rpm"] gives "/a/x.rpm,
     * /b/y.rpm", and an empty list gives an empty string.
     */
    private String makeReadableRpmFileList(List<String> rpmFiles) {
        String readableRpmFilesList = "";
        for (String rpm : rpmFiles) {
            if (readableRpmFilesList.equals("")) {
                readableRpmFilesList = rpm;
            } else {
                readableRpmFilesList = readableRpmFilesList + ", " + rpm;
            }
        }
        return readableRpmFilesList;
    }

    /**
     * For each local file, finds the installed package with the same package name and keeps the
     * file only when that package is not installed or the local file is newer; otherwise it
     * removes the file from rpmFilesToDeploy.
     */
    private void pruneRpmFiles(RpmTaskState response, List<String> localRpmBasenames) {
        for (String localRpmFile : localRpmBasenames) {
            String packageName = RpmHelper.getRpmPackageName(localRpmFile);

            RpmPackageInformation installedRpm = null;
            boolean found = false;
            // The first entry whose name matches is used.
            for (RpmPackageInformation rpmPackage : response.queryResponse) {
                if (rpmPackage.name.equals(packageName)) {
                    found = true;
                    installedRpm = rpmPackage;
                    break;
                }
            }

            // Every requested package must appear in the query reply; a missing one fails the task
            // and stops the loop.
            if (!found) {
                getLogger().warning(
                        "Response from RPM tasks worker didn't contain all of the RPM "
                                + "versions we expected.");
                state.step = DeploymentStep.FAILURE;
                handleDeployment();
                return;
            }

            // NOT_INSTALLED means install whatever the versions are; for an installed package, the
            // file is kept only when RestHelper.isLocalRpmNewer returns true for it.
            boolean doInstall = (installedRpm.installationStatus == InstallationStatus.NOT_INSTALLED)
                    || RestHelper.isLocalRpmNewer(localRpmFile, installedRpm);

            if (!doInstall) {
                removeFile(rpmFilesToDeploy, localRpmFile);
            }

            getLogger().fineFmt(
                    "doInstall = %s for %s rpm: %s-%s-%s \n"
                            + ", local rpm: %s",
                    doInstall, installedRpm.installationStatus,
                    installedRpm.name, installedRpm.version,
                    installedRpm.release, localRpmFile);
        }
    }

    /**
     * Removes the first full path that contains the basename as a substring, then checks that
     * exactly one entry went away. Example: ["/tmp/x.rpm", "/tmp/y.rpm"] with "y.rpm" removes
     * index 1, and the size goes from 2 to 1 as expected. With no match, the size stays 2 and a
     * severe message is logged.
     */
    private void removeFile(List<String> absoluteFilenames, String basenameToRemove) {
        int numFilesBeforeRemoval = absoluteFilenames.size();

        for (int i = 0; i < absoluteFilenames.size(); i++) {
            if (absoluteFilenames.get(i).contains(basenameToRemove)) {
                absoluteFilenames.remove(i);
                // Stopping after one removal keeps the loop index valid and the size check
                // meaningful.
                break;
            }
        }

        int numFilesAfterRemoval = absoluteFilenames.size();

        if (numFilesAfterRemoval != numFilesBeforeRemoval - 1) {
            String readableFileListAfterRemoval = makeReadableRpmFileList(absoluteFilenames);
            getLogger()
                    .severeFmt(
                            "Unexpected number of files after attempted removal of %s from '%s'.There were %d files before and %d after (expected %d).",
                            basenameToRemove, readableFileListAfterRemoval, numFilesBeforeRemoval,
                            numFilesAfterRemoval, numFilesBeforeRemoval - 1);
        }
    }

    /**
     * Both the upload and install chains start here at index 0 and then recurse one file at a
     * time.
     */
    private void handleUploadStep() {
        // Pass '0' as the index of rpm file to upload.
        sendUpdateAndUploadRpmFiles(0);
    }

    private void handleInstallStep() {
        // Pass '0' as the index of rpm file to install.
        sendUpdateAndInstallRpmFiles(0);
    }

    /**
     * Runs one link of the upload chain. Past the last index it advances to INSTALL; otherwise it
     * stores the state first and then uploads the file at rpmFileIndex. Example with two files:
     * indexes 0 and 1 upload, and index 2 transitions.
     */
    private void sendUpdateAndUploadRpmFiles(final int rpmFileIndex) {
        if (rpmFileIndex >= rpmFilesToDeploy.size()) {
            transition();
            handleDeployment();
            return;
        }

        TaskCollectionWorker.sendStatusUpdate(makeLocalUri(state.selfLink), state,
                new RestRequestCompletion() {

                    @Override
                    public void completed(RestOperation operation) {
                        uploadRpmFiles(rpmFileIndex);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        // The step changes to FAILURE without an errorMessage of its own.
                        state.step = DeploymentStep.FAILURE;
                        handleDeployment();
                    }

                });
    }

    /**
     * Same pattern as the upload chain: an index past the end moves on to RESTART_SERVER;
     * otherwise the state is stored and the file at that index is installed.
     */
    private void sendUpdateAndInstallRpmFiles(final int rpmFileIndex) {
        if (rpmFileIndex >= rpmFilesToDeploy.size()) {
            transition();
            handleDeployment();
            return;
        }

        TaskCollectionWorker.sendStatusUpdate(makeLocalUri(state.selfLink), state,
                new RestRequestCompletion() {

                    @Override
                    public void completed(RestOperation operation) {
                        installRpmFiles(rpmFileIndex);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        state.step = DeploymentStep.FAILURE;
                        handleDeployment();
                    }
                });
    }

    /**
     * Uploads one local RPM in chunks to the remote file transfer worker under its file name;
     * success continues the chain at the next index, and any error fails the task.
     */
    private void uploadRpmFiles(final int rpmFileIndex) {
        final String rpmFile = rpmFilesToDeploy.get(rpmFileIndex);
        String rpmFileName = new File(rpmFile).getName();

        // The file name becomes the last URI segment, the same name the install step later joins
        // to the download directory.
        URI fileTransferWorkerRemoteUri = RestHelper.buildUri("https", state.deviceAddress, "mgmt",
                WellKnownPorts.FILE_TRANSFER_UPLOADS_WORKER_URI_PATH, rpmFileName);

        CompletionHandler<RestFileTransferInformation> uploadCompletion = new CompletionHandler<RestFileTransferInformation>() {

            @Override
            public void failed(Exception ex, RestFileTransferInformation operation) {
                state.errorMessage = String.format(UPLOAD_FAILED_ERROR_MSG_FMT, rpmFile,
                        RestHelper.throwableStackToString(ex));
                state.step = DeploymentStep.FAILURE;
                handleDeployment();
            }

            @Override
            public void completed(RestFileTransferInformation operation) {
                sendUpdateAndUploadRpmFiles(rpmFileIndex + 1);
            }
        };

        // Template for each chunk POST, carrying the same credentials as every other remote call.
        RestOperation postTemplate = createRemoteOperation().setUri(fileTransferWorkerRemoteUri)
                .setMethod(RestOperation.RestMethod.POST);

        RestFileSender.create(rpmFile, postTemplate)
                .setChunkByteCount(DEFAULT_FILE_UPLOAD_CHUNK_SIZE_KB).setFinalCompletion(
                        uploadCompletion).start();
    }

    /**
     * Starts a remote INSTALL task for the file at rpmFileIndex and hands its id to
     * getInstallationStatus.
     */
    private void installRpmFiles(final int rpmFileIndex) {
        String rpmFile = rpmFilesToDeploy.get(rpmFileIndex);
        String rpmFileName = new File(rpmFile).getName();

        final RpmTaskState installTask = new RpmTaskState();
        installTask.operation = RpmOperation.INSTALL;
        installTask.rpmPackages = new ArrayList<String>();
        // The install path is the download directory joined with the same file name used as the
        // upload URI's last segment.
        installTask.rpmPackages.add(RestHelper.buildUriPath(WellKnownPorts
                .getFileDownloadDirectory(), rpmFileName));
        // forceInstall is passed on as ignoreVersion, so a forced run also asks the remote RPM
        // task to ignore versions.
        installTask.ignoreVersion = state.forceInstall;

        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                state.errorMessage = String.format("Failed to execute installTask: %s.",
                        RestHelper.throwableStackToString(ex));
                state.step = DeploymentStep.FAILURE;
                handleDeployment();
            }

            @Override
            public void completed(RestOperation operation) {
                RpmTaskState taskState = operation.getTypedBody(RpmTaskState.class);

                // Polling starts with the full INSTALLATION_STATUS_RETRIES budget.
                getInstallationStatus(rpmFileIndex, taskState.id, INSTALLATION_STATUS_RETRIES);
            }
        };

        RestOperation installOperation = createRemoteOperation()
                .setUri(RestHelper.buildUri("https", state.deviceAddress, "mgmt",
                        RpmTaskCollectionWorker.WORKER_URI_PATH)).setBody(installTask)
                .setCompletion(completion);

        sendPost(installOperation);
    }

    /**
     * Polls one install task every POLL_DELAY_MS until it finishes, fails or runs out of retries.
     * A pending reply and a failed GET each use one retry; FINISHED moves on to the next file.
     */
    private void getInstallationStatus(final int rpmFileIndex, final UUID installationId,
            final int retries) {

        if (retries <= 0) {
            // A failed GET leaves its error in errorMessage, so running out after such failures
            // reports that error rather than the timeout text.
            if (RestHelper.isEmpty(state.errorMessage)) {
                state.errorMessage = "installation took too long";
            }
            state.step = DeploymentStep.FAILURE;
            handleDeployment();
            return;
        }

        URI taskUri = RestHelper.buildUri("https", this.state.deviceAddress, "mgmt",
                RpmTaskCollectionWorker.WORKER_URI_PATH, installationId.toString());

        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // This message lasts only until a later GET succeeds, which clears it.
                state.errorMessage = "Unable to get installation status. ex=\n"
                        + RestHelper.throwableStackToString(ex);

                Runnable getTask = new Runnable() {
                    @Override
                    public void run() {
                        getInstallationStatus(rpmFileIndex, installationId, retries - 1);
                    }
                };
                scheduleTaskOnce(getTask, POLL_DELAY_MS);
            }

            @Override
            public void completed(RestOperation operation) {
                // A successful reply clears any message left by earlier failed GETs.
                state.errorMessage = null;

                RpmTaskState installationState = operation.getTypedBody(RpmTaskState.class);

                if (installationState.status == Status.FINISHED) {
                    sendUpdateAndInstallRpmFiles(rpmFileIndex + 1);
                } else if (installationState.status == Status.FAILED) {
                    state.step = DeploymentStep.FAILURE;
                    // The remote task's own error text becomes this task's message.
                    state.errorMessage = installationState.errorMessage;
                    handleDeployment();
                } else {
                    Runnable getTask = new Runnable() {
                        @Override
                        public void run() {
                            getInstallationStatus(rpmFileIndex, installationId, retries - 1);
                        }
                    };
                    scheduleTaskOnce(getTask, POLL_DELAY_MS);
                }
            }
        };

        RestOperation get = createRemoteOperation().setUri(taskUri).setCompletion(completion);

        sendGet(get);
    }

    /**
     * Optional restart of the remote REST server: reads its current startTime from the diagnostics
     * worker, sends a restart PATCH, then polls until a later startTime shows that the restart
     * happened.
     */
    private void handleRestartStep() {
        // Null and FALSE both skip the restart and move on to SUCCESS.
        if (state.shouldRestartRestServer == null || state.shouldRestartRestServer == false) {
            getLogger().fineFmt("Skipping remote REST server restart.");
            transition();
            handleDeployment();
            return;
        }

        RestServerShutdownRequest patchBody = new RestServerShutdownRequest();
        patchBody.isRestartRequest = true;

        final URI diagnosticsWorkerUri = RestHelper.buildUri("https", this.state.deviceAddress,
                "mgmt", "shared/diagnostics");

        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                state.step = DeploymentStep.FAILURE;
                state.errorMessage = "Failed to get startTime from diagnostics worker;"
                        + "will not attempt to restart framework";
                handleDeployment();
            }

            @Override
            public void completed(RestOperation operation) {
                RestServerDiagnosticsState diagnosticsState = operation
                        .getTypedBody(RestServerDiagnosticsState.class);

                // startTime may be null; it is still passed on as oldStartTime, and
                // handleDiagnosticsResponse then accepts any non-null startTime.
                if (diagnosticsState.startTime != null) {
                    getLogger().info("oldStartTime=" + diagnosticsState.startTime.toString());
                }

                RestRequestCompletion restartCompletion = new RestRequestCompletion() {

                    // PATCH failures are only logged and never change the step; the polling loop
                    // alone decides success or failure.
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        int statusCode = operation.getStatusCode();

                        // 500, 502 and 503 are expected while the remote
                        // server goes down for the restart, so they are not
                        // logged.
                        if ((statusCode != 500)
                                && (statusCode != 502)
                                && (statusCode != 503)) {
                            getLogger()
                                    .severeFmt("Restart patch failed,  op=%s, ex=%s",
                                            operation.toString(),
                                            RestHelper.throwableStackToString(ex));
                        }
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        getLogger().fineFmt("completed restart request to %s",
                                state.deviceAddress);
                    }

                };

                RestOperation restartRequest = createRemoteOperation().setUri(diagnosticsWorkerUri)
                        .setCompletion(restartCompletion).setBody(patchBody);
                sendPatch(restartRequest);

                // Polling starts without waiting for the PATCH reply; the outcome of the restart
                // is judged only from later startTime values.
                waitForRemoteServerToRestart(diagnosticsState.startTime);
            }
        };

        RestOperation getStartTimeRequest = createRemoteOperation().setUri(diagnosticsWorkerUri)
                .setCompletion(completion);

        sendGet(getStartTimeRequest);
    }

    /**
     * Polls the diagnostics worker every POLL_DELAY_MS with one completion object shared by all
     * polls, so the AtomicInteger counts down across failed and successful GETs alike, starting
     * from RESTART_RETRIES.
     */
    private void waitForRemoteServerToRestart(final Date oldStartTime) {
        final AtomicInteger retries = new AtomicInteger(RESTART_RETRIES);

        RestRequestCompletion pollCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // Failed GETs are expected while the server is down and only use up retries.
                if (retries.decrementAndGet() <= 0) {
                    state.step = DeploymentStep.FAILURE;
                    state.errorMessage = "Remote REST framework never came up from restart.";
                    handleDeployment();
                    return;
                }

                scheduleRemoteDiagnosticsWorkerPoll(this);
            }

            @Override
            public void completed(RestOperation operation) {

                boolean outOfRetries = false;
                // The 180th reply counts as the last one; it may still show a restart, and
                // outOfRetries matters only when it does not.
                if (retries.decrementAndGet() <= 0) {
                    outOfRetries = true;
                }

                RestServerDiagnosticsState diagnosticsState = operation
                        .getTypedBody(RestServerDiagnosticsState.class);

                // Passing this lets the next poll reuse the same completion and its counter.
                handleDiagnosticsResponse(diagnosticsState, outOfRetries, oldStartTime, this);
            }
        };

        scheduleRemoteDiagnosticsWorkerPoll(pollCompletion);
    }

    /**
     * Builds a fresh GET for each poll and sends it after POLL_DELAY_MS, so the first poll also
     * waits one delay.
     */
    private void scheduleRemoteDiagnosticsWorkerPoll(final RestRequestCompletion pollCompletion) {
        final URI diagnosticsWorkerUri = RestHelper.buildUri("https", this.state.deviceAddress,
                "mgmt", "shared/diagnostics");

        final RestOperation getDiagnosticsWorker = createRemoteOperation()
                .setUri(diagnosticsWorkerUri).setCompletion(pollCompletion);

        Runnable sendRequestTask = new Runnable() {
            @Override
            public void run() {
                sendGet(getDiagnosticsWorker);
            }
        };

        scheduleTaskOnce(sendRequestTask, POLL_DELAY_MS);
    }

    /**
     * Decides on one diagnostics reply. No startTime, or the same startTime as before, means poll
     * again, or fail once out of retries. A startTime earlier than the old one fails at once. A
     * later one, or any startTime when the old one is null, finishes the restart step. Example:
     * with old time T, a reply of T polls again and a reply after T transitions to SUCCESS.
     */
    private void handleDiagnosticsResponse(RestServerDiagnosticsState responseState,
            boolean outOfRetries, final Date oldStartTime, final RestRequestCompletion pollCompletion) {
        String errorMsg;

        if (responseState == null || responseState.startTime == null) {
            errorMsg = "Remote diagnostics worker's response is "
                    + "lacking a required field: startTime.";
            getLogger().fine("startTime is null");
            schedulePollOrFail(outOfRetries, pollCompletion, errorMsg);
            return;
        }

        // Date.equals returns false for a null argument, so a null oldStartTime never matches and
        // falls through.
        if (responseState.startTime.equals(oldStartTime)) {
            errorMsg = "Remote diagnostics worker's response shows no restart occurred.";
            schedulePollOrFail(outOfRetries, pollCompletion, errorMsg);
            return;
        }

        // Reached only when startTime differs from oldStartTime; a startTime that is not after the
        // old one fails at once, with no further polls.
        if (oldStartTime != null && !responseState.startTime.after(oldStartTime)) {
            this.state.step = DeploymentStep.FAILURE;
            this.state.errorMessage = String
                    .format("Illegal state, startTime is before oldStartTime: startTime=%s; oldStartTime=%s",
                            responseState.startTime.toString(), oldStartTime.toString());
            getLogger().severe(this.state.errorMessage);

            handleDeployment();
            return;
        }

        getLogger().fineFmt("startTime=%s", responseState.startTime.toString());

        if (oldStartTime != null) {
            getLogger().fineFmt("oldStartTime=%s", oldStartTime.toString());
        }

        // RESTART_SERVER moves on to SUCCESS.
        transition();
        handleDeployment();
    }

    /**
     * Shared end of the two retryable cases: fails with the given message once retries are spent,
     * otherwise schedules the next poll with the same completion.
     */
    private void schedulePollOrFail(boolean outOfRetries,
            final RestRequestCompletion pollCompletion, String errorMsg) {
        if (outOfRetries) {
            this.state.step = DeploymentStep.FAILURE;
            this.state.errorMessage = errorMsg;
            handleDeployment();
        } else {
            scheduleRemoteDiagnosticsWorkerPoll(pollCompletion);
        }
    }

    /**
     * Marks the task FINISHED; the step is already SUCCESS.
     */
    private void handleSuccess() {
        this.getLogger().infoFmt("Package deployment completed");
        this.state.status = TaskItemState.Status.FINISHED;
        sendFinalStatusUpdateAndUnregister();
    }

    /**
     * Marks the task FAILED; errorMessage may be null or empty when the failing path set none.
     */
    private void handleFailure() {
        this.getLogger().severeFmt("Failed: " + this.state.errorMessage);
        this.state.status = TaskItemState.Status.FAILED;
        sendFinalStatusUpdateAndUnregister();
    }

    /**
     * Last write of the state; the worker unregisters whether or not this write succeeds.
     */
    private void sendFinalStatusUpdateAndUnregister() {
        TaskCollectionWorker.sendStatusUpdate(makeLocalUri(this.state.selfLink), this.state,
                new RestRequestCompletion() {

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getServer().unRegisterWorker(PackageDeploymentTaskWorker.this);
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        getServer().unRegisterWorker(PackageDeploymentTaskWorker.this);
                    }
                });
    }
}
