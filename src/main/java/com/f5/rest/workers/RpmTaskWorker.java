/*
 * Runs one rpm command as a tracked task, with one worker instance per task. A POST fills in the
 * task state, which then moves through the steps CREATE_DATABASE, QUEUE_TASK and EXECUTE_TASK, and
 * ends at FINISHED_TASK or FAILED_TASK. At each step sendUpdateAndHandleStatus publishes the
 * state, and only after that update succeeds does handleStatus dispatch the next step. All
 * instances share a static queue of task self links and a static running flag, so only one rpm
 * process runs at a time. When a task ends, it removes the queue head and PATCHes the next queued
 * worker to start executing, and the worker unregisters itself once it reaches a final step.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RequestFrom;
import com.f5.rest.common.RequestValidatable;
import com.f5.rest.common.RequestValidator;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.storage.StorageUtils;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RpmTaskWorker extends RestWorker {
    /**
     * Whole state of this task: it is replaced by the POST body, changed at each step, and sent
     * out as every status update.
     */
    private RpmTaskState task = new RpmTaskState();

    // The name of the rpm program in the image
    private static final String RPM_PROGRAM_NAME = "rpm";

    // The path to the rpm program for the optional package
    private static final String RPM_OPT_PROGRAM_NAME = "/opt/bin/rpm";

    // The --relocate option is used to relocate install paths when running in a sandbox.
    private static final String RPM_RELOCATE_OPTION = "--relocate";

    // The --dbpath option can be used to point to a container-specific database
    private static final String RPM_DB_PATH_OPTION = "--dbpath";

    // The default path for the rpm database
    private static final String RPM_DB_PATH = "/var/lib/rpm";

    // This option is used to install the RPMS
    private static final String RPM_INSTALL_OPERATION = "-U";

    // Use this to uninstall a package
    private static final String RPM_UNINSTALL_OPERATION = "-e";

    // Use this to query a package
    private static final String RPM_QUERY_OPERATION = "-q";

    // Indicates that the output of a query should be formatted in a specific way, e.g. as JSON.
    private static final String RPM_QUERY_FORMAT_OPTION = "--queryformat";

    // Used to format query output as one JSON object per line
    private static final String RPM_QUERY_FORMAT = "{\"name\": \"%{name}\", \"version\": \"%{version}\", \"release\": \"%{release}\", \"arch\": \"%{arch}\"\\}\n";

    // Tells the rpm command to ignore dependencies while installing/uninstalling a package.
    private static final String RPM_NO_DEPS_OPTION = "--nodeps";

    // --force can be used to install a version that is older than is currently installed.  It also allows the installation of an rpm on top of the same version of that rpm.
    private static final String RPM_FORCE_OPTION = "--force";

    // Query all rpms
    private static final String RPM_QUERY_ALL_OPTION = "-a";

    // Indicates that a query will refer to an actual rpm file.
    private static final String RPM_INSPECT_PACKAGE = "-p";

    // This is the character that represents a newline in rpm output.
    private static final String NEWLINE_CHAR = "\n";

    // Indicates the package was not installed.
    public static final String RPM_NOT_INSTALLED_ERROR_MESSAGE = "is not installed";

    /**
     * Shared by every instance: a FIFO of the self links of tasks that are waiting or running,
     * where the head is the task currently executing. It is created lazily in handleQueueTask.
     */
    private static Queue<URI> taskQueue = null;

    // This is the maximum number of RPM tasks that can be queued at the same time.
    public static final int QUEUE_CAPACITY = 50;

    /**
     * Retry count passed to TaskCollectionWorker.sendStatusUpdate for every status update this
     * worker sends.
     */
    private static final int STATUS_UPDATE_RETRIES = 40;

    /**
     * Shared by every instance: true while some task holds the right to run rpm. handleQueueTask
     * claims it with compareAndSet, and patchNextTask clears it only when the queue is empty.
     */
    private static final AtomicBoolean isTaskRunning = new AtomicBoolean();

    @Override
    public void onStart(RestServer server) throws Exception {
        // Uses RpmTaskState as the state class with no dependency URIs; startup continues in
        // onStartCompleted.
        completeStart(RpmTaskState.class, (URI[]) null);
    }

    @Override
    protected void onStartCompleted(Object loadedState,
            Exception stateLoadEx, Exception availabilityEx) throws Exception {

        // Sets the kind from this worker's path on the initial, empty task state before the self
        // link is filled in.
        super.makeKind(getUri().getPath(), this.task);

        this.task.selfLink = super.makePublicUri(getUri());

        super.onStart(getServer());
    }

    @Override
    public void onPost(RestOperation incomingPostRequest) {
        // A set status means the task was already created, so later POSTs go to the base handler
        // and cannot start a second run on this worker.
        if (this.task.status != null) {
            super.onPost(incomingPostRequest);
            return;
        }

        // Replaces the entire task state with the POST body; the validators below read this object
        // and write errorMessage into it.
        this.task = incomingPostRequest.getTypedBody(RpmTaskState.class);
        if (!isValidPost(incomingPostRequest)) {
            incomingPostRequest.fail(new IllegalArgumentException(this.task.errorMessage));
            // An invalid request leaves no worker behind: it unregisters right after failing the
            // POST.
            getServer().unRegisterWorker(this);
            return;
        }

        // Overwrites any client-supplied status, step, errorMessage and rpmCommand, so every task
        // starts at CREATE_DATABASE with clean fields.
        this.task.startTime = new Date();
        this.task.status = TaskItemState.Status.CREATED;
        this.task.rpmTaskStep = RpmTaskState.RpmTaskStep.CREATE_DATABASE;
        this.task.errorMessage = null;
        this.task.rpmCommand = null;
        // The POST is answered with the created state before any rpm work; all later progress is
        // reported only through status updates.
        incomingPostRequest.setBody(this.task);
        incomingPostRequest.complete();
        sendUpdateAndHandleStatus();
    }

    private boolean isValidPost(RestOperation post) {
        if (task.operation == null) {
            this.task.errorMessage = "Must specify an RPM operation.";
            return false;
        } else {
            // Each operation has its own rule; an operation not listed here is only logged and
            // accepted.
            switch (task.operation) {

                case INSTALL:
                    return isValidInstallOperationPost(post);
                case UNINSTALL:
                    return isValidUninstallOperationPost(post);
                case QUERY:
                    return isValidQueryOperationPost(post);
                case CREATE_DATABASE:
                    return isValidCreateDatabaseOperationPost();
                default:
                    getLogger().warningFmt("unable to validate POST. hit default case..");
                    return true;
            }
        }
    }

    /**
     * Requires a non-empty rpmPackages list, then applies the shared per-entry checks.
     */
    private boolean isValidInstallOperationPost(RestOperation post) {
        if (this.task.rpmPackages == null || this.task.rpmPackages.isEmpty()) {
            this.task.errorMessage = "INSTALL operation requires one or more rpmPackages to be specified as absolute paths.";
            return false;
        }
        return isValidRpmPackagesList(post);
    }

    private boolean isValidUninstallOperationPost(RestOperation post) {
        if (this.task.rpmPackages == null || this.task.rpmPackages.isEmpty()) {
            this.task.errorMessage = "UNINSTALL operations require one or more rpmPackages to be specified.";
            return false;
        }
        return isValidRpmPackagesList(post);
    }

    /**
     * An empty or absent list is allowed because the command then queries all packages with -a.
     */
    private boolean isValidQueryOperationPost(RestOperation post) {
        // A QUERY operation does not require an rpmPackages property.
        if (this.task.rpmPackages == null || this.task.rpmPackages.isEmpty()) {
            return true;
        }
        return isValidRpmPackagesList(post);
    }

    /**
     * Each entry is appended to the rpm command as its own argument, so it is rejected if it
     * starts with "-" (it could be read as an option, e.g. "--nodeps") or contains any whitespace
     * (e.g. "my pkg"). The first bad entry sets errorMessage and stops the check.
     */
    private boolean isValidRpmPackagesList(RestOperation post) {
        for (String rpmPackage : this.task.rpmPackages) {
            if (rpmPackage.startsWith("-")) {
                this.task.errorMessage = "Cannot begin an rpmPackage with \"-\"";
                return false;
            }
            Pattern whitespace = Pattern.compile("\\s");
            Matcher matcher = whitespace.matcher(rpmPackage);
            boolean containsWhitespace = matcher.find();
            if (containsWhitespace) {
                this.task.errorMessage = "No whitespace permitted in rpmPackages.";
                return false;
            }
        }
        return true;
    }

    /**
     * A CREATE_DATABASE task has nothing to create unless rpmDatabase is given.
     */
    private boolean isValidCreateDatabaseOperationPost() {
        if (this.task.rpmDatabase == null) {
            task.errorMessage = "Must specify an rpmDatabase to create.";
            return false;
        }
        return true;
    }

    /**
     * Publishes the current state to the task collection, and handleStatus runs only if that
     * update succeeds, so each step starts only after the previous state is recorded.
     */
    private void sendUpdateAndHandleStatus() {
        RestRequestCompletion statusUpdateCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to send status update. ex=%s", RestHelper.throwableStackToString(ex));
                // If the failed update was already reporting a failure, the worker unregisters
                // here instead of resending, which stops an endless retry loop.
                if (task.rpmTaskStep == RpmTaskState.RpmTaskStep.FAILED_TASK) {
                    handleFailure(task);
                    return;
                }
                // An executing task holds the queue head. After it is marked failed, its entry is
                // removed and the next task is PATCHed, so the queue does not stall.
                boolean wasExecuting = task.rpmTaskStep == RpmTaskState.RpmTaskStep.EXECUTE_TASK;
                task.status = TaskItemState.Status.FAILED;
                task.rpmTaskStep = RpmTaskState.RpmTaskStep.FAILED_TASK;
                task.endTime = new Date();
                sendUpdateAndHandleStatus();
                if (wasExecuting) {
                    taskQueue.remove();
                    patchNextTask();
                }
            }

            @Override
            public void completed(RestOperation operation) {
                handleStatus();
            }
        };
        // Send the current task state, then continue with the next step
        TaskCollectionWorker.sendStatusUpdate(RestHelper.makeLocalUri(this.task.selfLink, null),
                this.task, statusUpdateCompletion, STATUS_UPDATE_RETRIES);
    }

    /**
     * Dispatches on the current step; any other step value does nothing.
     */
    private void handleStatus() {
        switch (this.task.rpmTaskStep) {
            case CREATE_DATABASE:
                handleLazyCreateRpmDatabase();
                break;
            case QUEUE_TASK:
                handleQueueTask();
                break;
            case EXECUTE_TASK:
                handleExecuteTask();
                break;
            case FINISHED_TASK:
                handleSuccess();
                break;
            case FAILED_TASK:
                handleFailure(this.task);
                break;
            default:
                break;
        }
    }

    /**
     * Makes sure a named rpm database exists before the task is queued, and creates it through a
     * separate task when it is missing.
     */
    private void handleLazyCreateRpmDatabase() {
        // No creation is needed for CREATE_DATABASE tasks, which run --initdb themselves, or for
        // UNINSTALL, or when no database is named; these go straight to QUEUE_TASK.
        if (this.task.operation == RpmTaskState.RpmOperation.CREATE_DATABASE ||
                this.task.operation == RpmTaskState.RpmOperation.UNINSTALL ||
                this.task.rpmDatabase == null) {
            // only create a database if one was specified and we are not uninstalling or creating it directly
            transition();
            sendUpdateAndHandleStatus();
        } else {
            // The database counts as present when a file or directory exists at its resolved path,
            // including any sandbox root prefix.
            String rpmDbPath = buildRpmDatabasePath(this.task.rpmDatabase);
            File rpmDatabase = new File(rpmDbPath);
            if (rpmDatabase.exists()) {
                transition();
                sendUpdateAndHandleStatus();
            } else {
                // Post a request to the database creation task endpoint
                RpmTaskState createDatabasePostState = new RpmTaskState();
                createDatabasePostState.rpmDatabase = this.task.rpmDatabase;
                createDatabasePostState.operation = RpmTaskState.RpmOperation.CREATE_DATABASE;

                URI rpmTaskWorkerUri = RestHelper.buildLocalUriSafe(getServer(), RpmTaskCollectionWorker.WORKER_URI_PATH);

                RestRequestCompletion databaseCreationTaskCompletion = new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        // If the database task fails, this task fails too, with the stack trace as
                        // its error.
                        failTask(RestHelper.throwableStackToString(ex));
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        // Only once the database task has completed does this task move on to
                        // QUEUE_TASK.
                        transition();
                        sendUpdateAndHandleStatus();
                    }
                };

                // Produce a Completion that can handle waiting for the creation task to complete.
                RestRequestCompletion postCompletion = TaskCollectionWorker.makeCompletionThatWaitsForTaskComplete(500,
                        (int) TimeUnit.SECONDS.toMillis(1), databaseCreationTaskCompletion, this);

                // build and send the POST message to create the database
                RestOperation createRpmDatabase = RestOperation.create()
                        .setBody(createDatabasePostState)
                        .setUri(rpmTaskWorkerUri)
                        .setCompletion(postCompletion);
                sendPost(createRpmDatabase);
            }
        }
    }

    /**
     * Moves exactly one step forward: CREATE_DATABASE to QUEUE_TASK, then EXECUTE_TASK, then
     * FINISHED_TASK. From FINISHED_TASK or FAILED_TASK it only logs and leaves the step unchanged.
     */
    private void transition() {
        switch (this.task.rpmTaskStep) {
            case CREATE_DATABASE:
                this.task.rpmTaskStep = RpmTaskState.RpmTaskStep.QUEUE_TASK;
                break;
            case QUEUE_TASK:
                this.task.rpmTaskStep = RpmTaskState.RpmTaskStep.EXECUTE_TASK;
                break;
            case EXECUTE_TASK:
                this.task.rpmTaskStep = RpmTaskState.RpmTaskStep.FINISHED_TASK;
                break;
            default:
                getLogger().severe("Illegal transition from " + this.task.rpmTaskStep);
                break;
        }
    }

    /**
     * Returns null only when no database is named and there is no sandbox. Otherwise it builds the
     * path from the sandbox root, if there is one, followed by this.task's database path or
     * /var/lib/rpm. For example, a sandbox root of "/sb" with no database gives "/sb/var/lib/rpm".
     */
    private String buildRpmDatabasePath(RpmTaskState.RpmDatabase rpmDatabase) {
        if (rpmDatabase == null && WellKnownPorts.getSandboxId() == null) {
            return null;
        }
        String rpmDbPath = "";
        if (WellKnownPorts.getSandboxId() != null) {
            // If the sandboxId was specified, then prefix the rpmDbPath with the path to the sandbox.
            rpmDbPath = WellKnownPorts.getRootDirectory();
        }
        if (this.task.rpmDatabase != null) {
            // if a specific database was requested, use it.
            rpmDbPath += this.task.rpmDatabase.getDatabasePath();
        } else {
            // otherwise just use the default database at /var/lib/rpm
            rpmDbPath += RPM_DB_PATH;
        }
        return rpmDbPath;
    }

    /**
     * Records the failure and publishes it; the update's completion reaches handleFailure, which
     * unregisters the worker. It does not touch the queue, so failures during execution go through
     * failDuringExecution instead.
     */
    private void failTask(String errorMessage) {
        this.task.errorMessage = errorMessage;
        this.task.status = TaskItemState.Status.FAILED;
        this.task.rpmTaskStep = RpmTaskState.RpmTaskStep.FAILED_TASK;
        this.task.endTime = new Date();
        sendUpdateAndHandleStatus();
    }

    private void handleQueueTask() {
        // Place the incoming request on a queue and pick off one at a time.
        if (taskQueue == null) {
            taskQueue = new ConcurrentLinkedQueue<URI>();
        }
        // The size counts the running task as well as the waiting ones, so with 50 entries already
        // present the next task fails.
        if (taskQueue.size() >= QUEUE_CAPACITY) {
            failTask("Task queue is at capacity");
            return;
        }
        try {
            // The self link is added even if this task cannot run yet; its place in the queue
            // decides when patchNextTask will start it.
            taskQueue.add(this.task.selfLink);
        } catch (IllegalStateException e) {
            failTask(String.format("unable to add %s.\n%s", this.task.id.toString(),
                    RestHelper.throwableStackToString(e)));
        }
        // If no task is running yet then start the task execution
        if (isTaskRunning.compareAndSet(false, true)) {
            transition();
            sendUpdateAndHandleStatus();
        }
    }

    /**
     * Actually run the task
     */
    private void handleExecuteTask() {
        // Setup a runnable instance task and schedule it to be executed.
        Runnable executeTask = new Runnable() {
            @Override
            public void run() {
                runRpmCommandAndUpdateTask();
            }
        };
        // Run the command now.
        scheduleTask(executeTask, 0, 1);
    }

    /**
     * Builds and runs the command, then either fails through failDuringExecution or records
     * FINISHED. On both paths the queue head is removed and the next task is PATCHed.
     */
    private void runRpmCommandAndUpdateTask() {
        // Construct a list of strings to pass into pb for all arguments
        List<String> rpmCommand = new ArrayList<String>();
        // constructRpmCommand also stores the joined command text in task.rpmCommand, which the
        // log line below and failure messages use.
        rpmCommand = constructRpmCommand();

        getLogger().infoFmt("Executing %s", this.task.rpmCommand);

        Process process = null;
        BufferedReader bufferedReader = null;
        String rpmOutput = null;
        int statusCode = 0;

        // All output is read before waitFor, so the process cannot block on a full output pipe
        // while this thread waits for it to exit.
        try {
            process = startProcess(rpmCommand);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            rpmOutput = readOutputBuffer(bufferedReader);
            bufferedReader.close();
            bufferedReader = null;
            statusCode = process.waitFor();
            process = null;
        } catch (Exception exception) {
            if (bufferedReader != null) {
                StorageUtils.quietClose(bufferedReader);
                bufferedReader = null;
            }
            if (process != null) {
                process.destroy();
                process = null;
            }
            failDuringExecution("Unable to run process.\n" + RestHelper.throwableStackToString(exception));
            return;
        }

        // A non-zero exit is tolerated only for a QUERY whose output says a package is not
        // installed, so those packages still appear in queryResponse as NOT_INSTALLED.
        if (statusCode != 0) {
            // If the operation was a query and the message contains "is not installed" then we're fine.
            boolean notInstalled = false;
            if (this.task.operation == RpmTaskState.RpmOperation.QUERY && rpmOutput.contains(RPM_NOT_INSTALLED_ERROR_MESSAGE)) {
                notInstalled = true;
            }
            if (!notInstalled) {
                failDuringExecution(String.format("RPM utility returned error code %d. Output=%s",
                        statusCode, rpmOutput));
                return;
            }
        }

        // Format the response for a query request.
        if (this.task.operation == RpmTaskState.RpmOperation.QUERY) {
            formatQueryResponse(rpmOutput);
        }

        // finish normally here
        this.task.endTime = new Date();
        this.task.status = TaskItemState.Status.FINISHED;
        transition();
        sendUpdateAndHandleStatus();

        // remove the completed task and patch the next task.
        taskQueue.remove();
        patchNextTask();
    }

    /**
     * Take the task that we just received and construct the rpm command we need to run. If we are working in a sandbox
     * then we need assemble our command to target that sandbox.
     */
    private List<String> constructRpmCommand() {
        List<String> rpmCommand = new ArrayList<String>();

        // If the optional rpm exists and a database is specified then use it, otherwise use the vanilla rpm.
        File f = new File(RPM_OPT_PROGRAM_NAME);
        // The optional binary is chosen only when it exists and a database is named; a sandbox
        // alone still uses rpm from the path.
        if (f.exists() && this.task.rpmDatabase != null) {
            rpmCommand.add(RPM_OPT_PROGRAM_NAME);
        } else {
            rpmCommand.add(RPM_PROGRAM_NAME);
        }

        // --dbpath is added when a database is named or when running in a sandbox; in a sandbox
        // with no database it points at the default database under the sandbox root.
        if (this.task.rpmDatabase != null || WellKnownPorts.getSandboxId() != null) {
            // Add any rpm db options if they have been specified
            String rpmDbPath = buildRpmDatabasePath(this.task.rpmDatabase);
            rpmCommand.add(RPM_DB_PATH_OPTION);
            rpmCommand.add(rpmDbPath);
        }
        switch (this.task.operation) {
            case INSTALL:
                if (WellKnownPorts.getSandboxId() != null) {
                    // Add relocate paths if we are in a sandbox
                    rpmCommand.add(RPM_RELOCATE_OPTION);
                    // Maps the two install prefixes into the sandbox root, so packages land inside
                    // the sandbox.
                    rpmCommand.add("/var/config/rest=" + WellKnownPorts.getRootDirectory());
                    rpmCommand.add(RPM_RELOCATE_OPTION);
                    rpmCommand.add("/usr/share/java/rest=" + WellKnownPorts.getRootDirectory() + "/restworkers");
                }
                rpmCommand.add(RPM_INSTALL_OPERATION);
                if (this.task.ignoreDependencies != null && this.task.ignoreDependencies) {
                    rpmCommand.add(RPM_NO_DEPS_OPTION);
                }
                if (this.task.ignoreVersion != null && this.task.ignoreVersion) {
                    rpmCommand.add(RPM_FORCE_OPTION);
                }
                rpmCommand.addAll(this.task.rpmPackages);
                break;
            case UNINSTALL:
                rpmCommand.add(RPM_UNINSTALL_OPERATION);
                if (this.task.ignoreDependencies != null && this.task.ignoreDependencies) {
                    rpmCommand.add(RPM_NO_DEPS_OPTION);
                }
                rpmCommand.addAll(this.task.rpmPackages);
                break;
            case QUERY:
                rpmCommand.add(RPM_QUERY_OPERATION);
                rpmCommand.add(RPM_QUERY_FORMAT_OPTION);
                rpmCommand.add(RPM_QUERY_FORMAT);
                // With no packages the query lists everything with -a. When inspectPackage is set,
                // -p comes after the package names, so the names are read as rpm files.
                if (this.task.rpmPackages == null || this.task.rpmPackages.isEmpty()) {
                    rpmCommand.add(RPM_QUERY_ALL_OPTION);
                } else {
                    rpmCommand.addAll(this.task.rpmPackages);
                }
                if (this.task.inspectPackage != null && this.task.inspectPackage) {
                    rpmCommand.add(RPM_INSPECT_PACKAGE);
                }
                break;
            case CREATE_DATABASE:
                rpmCommand.add("--initdb");
                break;
            default:
                break;
        }

        // Set the built command on the current task.
        this.task.rpmCommand = "";
        for (String argument : rpmCommand) {
            if (this.task.rpmCommand.equals("")) {
                this.task.rpmCommand = argument;
            } else {
                this.task.rpmCommand = this.task.rpmCommand + " " + argument;
            }
        }
        getLogger().finestFmt("rpmCommand=\"%s\"", this.task.rpmCommand);
        return rpmCommand;
    }

    private Process startProcess(List<String> rpmCommand) throws IOException {
        // Start up an RPM process with its error stream merged into its output.
        ProcessBuilder builder = new ProcessBuilder(rpmCommand);
        builder.redirectErrorStream(true);
        return builder.start();
    }

    /**
     * Read the output of an RPM operation, dropping any blank lines after the first line
     * that may have been introduced due to the redirected error-stream.
     */
    private String readOutputBuffer(BufferedReader bufferedReader) throws IOException {
        String line = null;
        String rpmOutput = null;
        while ((line = bufferedReader.readLine()) != null) {
            if (rpmOutput == null) {
                rpmOutput = line;
            } else {
                if (!line.isEmpty()) {
                    rpmOutput += NEWLINE_CHAR + line;
                }
            }
        }
        return rpmOutput;
    }

    /**
     * If a task execution fails then fail this task, remove it from the queue and update the next task if there is one ready.
     */
    private void failDuringExecution(String errorDetails) {
        failTask("RPM task '" + this.task.rpmCommand + "' failed during execution, " + errorDetails);
        taskQueue.remove();
        patchNextTask();
    }

    /**
     * Each non-empty line becomes one queryResponse entry: "not installed" lines become
     * NOT_INSTALLED entries, and other lines are parsed as the JSON objects produced by
     * RPM_QUERY_FORMAT. queryResponse stays null when no line is processed.
     */
    private void formatQueryResponse(String output) {
        if (output == null) {
            return;
        }
        // Break the lines of output apart and convert each one into package information.
        String[] outputLines = output.split(NEWLINE_CHAR);

        for (String line : outputLines) {
            // Don't process blank lines
            if (line.isEmpty()) {
                continue;
            }

            RpmPackageInformation packageInformation = new RpmPackageInformation();
            // Check to see if the line contains "is not installed" to capture the case where the package name is wrong.
            if (line.contains(RPM_NOT_INSTALLED_ERROR_MESSAGE)) {
                // Try to extract a package name using a regex
                Pattern pattern = Pattern.compile("package (.*) is not installed");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    packageInformation.name = matcher.group(1);
                }
                packageInformation.message = line;
                packageInformation.installationStatus = RpmPackageInformation.InstallationStatus.NOT_INSTALLED;
            } else {
                // Some type of info was returned so try to parse it out.
                RestOperation deserializer = RestOperation.create().setBody(line);
                packageInformation = deserializer.getTypedBody(RpmPackageInformation.class);
                packageInformation.installationStatus = RpmPackageInformation.InstallationStatus.INSTALLED;
            }
            if (this.task.queryResponse == null) {
                this.task.queryResponse = new ArrayList<RpmPackageInformation>();
            }
            this.task.queryResponse.add(packageInformation);
        }
    }

    /**
     * When the queue is empty it clears the running flag so the next arriving task can claim it.
     * Otherwise the flag stays true and the new head's worker is PATCHed to STARTED and
     * EXECUTE_TASK, which its onPatch turns into execution.
     */
    private void patchNextTask() {
        // if the task queue is empty then no need to patch anyone.
        if (taskQueue.isEmpty()) {
            isTaskRunning.set(false);
        } else {
            RpmTaskState state = new RpmTaskState();
            state.rpmTaskStep = RpmTaskState.RpmTaskStep.EXECUTE_TASK;
            state.status = TaskItemState.Status.STARTED;
            // A failed PATCH is only logged; nothing here retries it or removes that entry.
            RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void failed(Exception ex, RestOperation operation) {
                    getLogger().warningFmt("PATCH to another rpm task worker failed.\n%s", RestHelper.throwableStackToString(ex));
                }

                @Override
                public void completed(RestOperation operation) {
                    // Pretty much ignore the response of the PATCH
                }
            };
            RestOperation patch = RestOperation.create()
                    .setBody(state)
                    .setUri(RestHelper.makeLocalUri(RestHelper.extendUriSafe(taskQueue.peek(), "worker"), null))
                    .setCompletion(completion);
            sendPatch(patch);
        }
    }

    @Override
    protected void onPatch(RestOperation patchRequest) {
        // Only LOCAL requests pass validation; others fail with the list of supported sources.
        final Collection<RequestValidatable> validCases = new ArrayList<RequestValidatable>(EnumSet.of(
                RequestFrom.LOCAL));

        RequestValidator validator = new RequestValidator(patchRequest, super.getServer());
        CompletionHandler<Void> nextStep = new CompletionHandler<Void>() {
            @Override
            public void completed(Void noop) {
                // A referer outside the collection path only logs a warning; the PATCH is still
                // processed.
                if (!patchRequest.getReferer().contains(RpmTaskCollectionWorker.WORKER_URI_PATH)) {
                    getLogger()
                            .warningFmt(
                                    "Unexpected referrer for PATCH. Only %s workers should PATCH others",
                                    RpmTaskCollectionWorker.WORKER_URI_PATH,
                                    RpmTaskCollectionWorker.WORKER_URI_PATH);
                }

                RpmTaskState patchState = patchRequest.getTypedBody(RpmTaskState.class);

                // Only the status in the body is checked, and it must be STARTED; other fields are
                // ignored, and this worker continues from its own state.
                if (patchState.status != TaskItemState.Status.STARTED) {
                    patchRequest.fail(
                            new IllegalArgumentException(String.format("Only a PATCH to %s state is supported.",
                                    TaskItemState.Status.STARTED)));
                    return;
                }

                // The PATCH is answered before execution begins; the outcome is reported through
                // status updates.
                patchRequest.complete();

                task.status = TaskItemState.Status.STARTED;
                task.rpmTaskStep = RpmTaskState.RpmTaskStep.EXECUTE_TASK;
                sendUpdateAndHandleStatus();
            }

            @Override
            public void failed(Exception exception, Void noop) {
                patchRequest.fail(
                        new IllegalStateException("Only requests " + Arrays.toString(
                                validCases.toArray())
                                + " are supported"));
            }
        };

        validator.validate(validCases, nextStep);
    }

    /**
     * Final step on success: unregistering removes this worker.
     */
    private void handleSuccess() {
        getLogger().fineFmt("Finished with %s.", this.task.id.toString());
        getServer().unRegisterWorker(this);
    }

    /**
     * Logs the id from this worker's task together with the error message of the task passed in,
     * then unregisters.
     */
    private void handleFailure(RpmTaskState task) {
        getLogger().warningFmt("Finished with %s. Error: %s", this.task.id.toString(), task.errorMessage);
        getServer().unRegisterWorker(this);
    }
}
