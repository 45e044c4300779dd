package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.SystemShellHelper;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

/**
 * Extract an uploaded config tar file, optionally reload the system configuration,
 * and report the status to the parent collection.
 */
public class ConfigInstallTaskWorker extends RestWorker {

    // the scheduled task queue used
    private static final SerialScheduledTaskQueue queue = new SerialScheduledTaskQueue();

    /**
     * Allowed roots for extraction when destDir is not "/". Entries in a tar extracted at "/" must
     * also land under one of these.
     */
    private static final String CONFIG_DIR = "/config";
    private static final String TMP_DIR = "/tmp";

    // The configuration for the task represents the state
    private ConfigInstallTaskItemState state = new ConfigInstallTaskItemState();

    // Used to update status on the collection worker
    private URI statusUpdateUri;

    @Override
    public void onStart(RestServer server) throws Exception {

        // Set the kind and public self link of our local state
        super.makeKind(getUri().getPath(), state);
        state.selfLink = super.makePublicUri(getUri());

        super.onStart(getServer());
    }

    private String validateStartParams(ConfigInstallTaskItemState params) {
        // Checks this worker's own state, not params. status stays null until a POST is accepted,
        // and that POST always sets it, so a second POST is rejected.
        if (state.status != null) {
            return "POST not supported twice on the same task. Use PATCH to alter state.";
        } else if (params.baseFileName == null || params.baseFileName.isEmpty()) {
            return "You must specify a baseFileName";
        } else if (params.status != null &&
                params.status != TaskItemState.Status.CREATED &&
                params.status != TaskItemState.Status.STARTED) {
            return "You may only specify a status of null, STARTED, or CREATED";
        } else if (params.startTime != null) {
            return "You may not specify the startTime";
        } else if (params.endTime != null) {
            return "You may not specify the endTime";
        } else if (params.errorMessage != null) {
            return "You may not specify the errorMessage";
        } else if (params.progress != null) {
            return "You may not specify the progress";
        } else if (params.numericProgress != null) {
            return "You may not specify the numericProgress";
        } else if (params.taskWorkerReference != null) {
            return "You may not specify the taskWorkerReference";
        }
        return null;
    }

    @Override
    public void onPost(RestOperation postRequest) {
        ConfigInstallTaskItemState startParams =
            postRequest.getTypedBody(ConfigInstallTaskItemState.class);

        String error = validateStartParams(startParams);
        if (error != null) {
            postRequest.fail(new IllegalArgumentException(error));
            return;
        }

        // keep a handle to the local uri of the parent.
        this.statusUpdateUri = makeLocalUri(startParams.selfLink);

        startParams.selfLink = state.selfLink;
        startParams.kind = state.kind;
        // Client-sent timing and progress fields are reset so the task always starts from a clean
        // report.
        startParams.startTime = null;
        startParams.endTime = null;
        startParams.errorMessage = null;
        startParams.progress = "Initialized";
        startParams.numericProgress = 0.0;

        if (startParams.status == null) {
            startParams.status = TaskItemState.Status.STARTED;
        }
        // reloadConfig defaults to true only here. processTask treats a null value as false.
        if (startParams.reloadConfig == null) {
            startParams.reloadConfig = true;
        }
        state = startParams;

        // state is in memory only so complete immediately
        postRequest.complete();

        // If we were told to do work on a post, do it now
        if (state.status == TaskItemState.Status.STARTED) {
            state.startTime = new Date();
            notifyStateChange(null, new Runnable() {
                @Override
                public void run() {
                    processTaskAsync();
                }
            });
        }
    }

    @Override
    protected void onPatch(final RestOperation patchRequest) {
        ConfigInstallTaskItemState patchState =
            patchRequest.getTypedBody(ConfigInstallTaskItemState.class);

        // POST (nothing), to CREATED, to STARTED, to FINISHED/FAILED
        // PATCH is only accepted while in the CREATED state
        if (state.status != ConfigInstallTaskItemState.Status.CREATED) {
            patchRequest.fail(new IllegalArgumentException("May only PATCH when in the CREATED state"));
            return;
        }

        // The collection worker has already limited this to STARTED. processTask still refuses any
        // other status.
        state.status = patchState.status;
        state.startTime = new Date();

        // There is no data saved to disk here so we complete immediately
        patchRequest.complete();

        // notify the parent of the update and call back when we should start the task
        notifyStateChange(null, new Runnable() {
            @Override
            public void run() {
                processTaskAsync();
            }
        });
    }

    @Override
    protected void onPut(RestOperation request) {
        ConfigInstallTaskItemState putState =
            request.getTypedBody(ConfigInstallTaskItemState.class);
        completePut(request, putState, putState);
    }

    /**
     * Simple exception.
     */
    private static class ProcessTaskException extends Exception {
        private static final long serialVersionUID = -1L;

        public ProcessTaskException(String message) {
            super(message);
        }
    }

    /**
     * Call the {@link #processTask} method on our private queue.
     * This processes the uploaded config file on a copy of the current state
     * and marks the task FAILED if processing fails.
     */
    private void processTaskAsync() {
        // Works on a copy so processing does not change state directly. The copy is adopted only
        // through notifyStateChange.
        final Runnable runner = new Runnable() {
                @Override
                public void run() {
                    final ConfigInstallTaskItemState stateCopy = cloneCurrentState();
                    try {
                        processTask(stateCopy);
                    } catch (ProcessTaskException ex) {
                        String errorMessage =
                            String.format("Error while processing task %s: %s",
                                stateCopy.id, RestHelper.throwableStackToString(ex));
                        getLogger().severe(errorMessage);

                        stateCopy.errorMessage = errorMessage;
                        stateCopy.progress = "Failed while processing: " + ex.getMessage();
                        stateCopy.status = TaskItemState.Status.FAILED;
                        finishProcessing(stateCopy);
                    }
                }
            };
        // The queue is static, so tasks from all instances of this worker share it.
        queue.addTask(runner, this);
    }

    /**
     * Extract the file synchronously and optionally reload the configuration.
     * Call as part of a queue action.
     *
     * @param state       The current state of the task
     * @throws ProcessTaskException When there is a failure processing
     */
    private void processTask(ConfigInstallTaskItemState state) throws ProcessTaskException {
        if (state.status != TaskItemState.Status.STARTED) {
            throw new ProcessTaskException("Trying to run a task but it is not STARTED");
        }

        Path downloadDir = Paths.get(WellKnownPorts.getFileDownloadDirectory())
                                .toAbsolutePath().normalize();
        Path tarFile = downloadDir.resolve(state.baseFileName).normalize();

        // Example: a baseFileName of "../x" normalizes outside downloadDir, and "." normalizes to
        // downloadDir itself. Both are rejected.
        if (!tarFile.startsWith(downloadDir) || tarFile.equals(downloadDir)) {
            throw new ProcessTaskException("Invalid baseFileName '" + state.baseFileName + "'");
        }

        if (!Files.exists(tarFile)) {
            throw new ProcessTaskException("Could not find uploaded file: " + tarFile);
        }

        String untarRoot = "/";
        if (state.destDir != null) {
            // "/" is allowed here explicitly because isValidDestDir rejects it. Root extraction is
            // checked entry by entry in validateTar instead.
            if (!state.destDir.equals("/") && !isValidDestDir(state.destDir)) {
                throw new ProcessTaskException("Invalid destDir '" + state.destDir + "'");
            }

            getLogger().infoFmt("Using dest dir '%s'", state.destDir);
            untarRoot = state.destDir;
        }

        // If we are installing in / then we need to validate the entire file list.
        // Files may only be installed under /config or /tmp.
        if (untarRoot.equals("/")) {
            // With destDir under /config or /tmp the entries are not listed. Only root extraction
            // gets a per-entry check.
            validateTar(tarFile);
        }

        // Do the install
        runCommand(new String[] {
                "tar",
                "--no-overwrite-dir",
                "--no-same-owner",
                "--no-same-permissions",
                "--directory", untarRoot,
                "--extract",
                "--file", tarFile.toString(),
            });

        // load the configuration with tmsh to get it into memory
        if (state.reloadConfig != null && state.reloadConfig) {
            // Runs only after a successful extraction; any earlier command failure throws before
            // reaching this.
            runCommand(new String[] {"tmsh", "-a", "load", "sys", "config"});
        }

        // we're finished
        state.progress = "Finished";
        state.status = TaskItemState.Status.FINISHED;
        finishProcessing(state);
    }

    // every entry in the tar file must land in an allowed location
    private void validateTar(Path tarFile) throws ProcessTaskException {
        // Lists entries without extracting. One invalid entry rejects the whole file before
        // anything is written.
        String[] list_cmd = {"tar", "--list", "--file", tarFile.toString()};
        SystemShellHelper.CommandState result = runCommand(list_cmd);

        String[] files = result.stdOutput.split("\n");

        for (String entry : files) {
            if (!isValidDestination(entry)) {
                throw new ProcessTaskException("Invalid file in config tar: " + entry);
            }
        }
    }

    // check for proper destination locations
    private boolean isValidDestDir(String loc) {
        // Path.startsWith compares whole name elements. Example: "/config/../var" normalizes to
        // "/var" and fails, and "/configx" does not start with "/config".
        if (loc == null || loc.isEmpty()) {
            return false;
        }

        Path path;
        try {
            path = Paths.get(loc).normalize();
        } catch (InvalidPathException e) {
            return false;
        }

        if (path.startsWith(Paths.get(CONFIG_DIR))) {
            return true;
        } else if (path.startsWith(Paths.get(TMP_DIR))) {
            return true;
        }

        // not a location in /tmp or /config
        return false;
    }

    // normalize the listing destination and validate its location
    private boolean isValidDestination(String file) {
        // The archive's top-level "./" entry would map to "/", which isValidDestDir rejects, so it
        // is accepted here.
        if ("./".equals(file)) {
            return true;
        }

        String abs = file;
        // Example: "./config/a.conf" and "config/a.conf" both become "/config/a.conf".
        if (abs.startsWith("./")) {
            abs = abs.substring(1);
        }

        if (!abs.startsWith("/")) {
            abs = "/" + abs;
        }

        return isValidDestDir(abs);
    }

    /**
     * Run a command and fail with its output when it returns a non-zero exit code.
     */
    private SystemShellHelper.CommandState runCommand(String[] args) throws ProcessTaskException {
        getLogger().infoFmt("Run command: %s", Arrays.toString(args));
        SystemShellHelper.CommandState result = SystemShellHelper.executeDirect(args);

        // Any non-zero exit becomes a ProcessTaskException carrying the command, stdout and
        // stderr. The task then ends FAILED.
        if (result.errorCode != 0) {
            throw new ProcessTaskException(String.format(
                        "Failed to run command: %s%nSTDOUT:%n%s%nSTDERR:%n%s%n",
                        result.commandStr, result.stdOutput, result.stdError));
        }

        return result;
    }

    // return true if we are in one of the terminal states
    private static boolean isTerminalStatus(TaskItemState.Status status) {
        return status == TaskItemState.Status.CANCELED
                || status == TaskItemState.Status.FAILED
                || status == TaskItemState.Status.FINISHED;
    }

    private ConfigInstallTaskItemState cloneCurrentState() {
        return (ConfigInstallTaskItemState) RestHelper.clone(state, ConfigInstallTaskItemState.class);
    }

    // Finish processing and update the status collection
    private void finishProcessing(ConfigInstallTaskItemState newState) {
        // This is the only path to a terminal state. A non-terminal status here is an internal
        // error, not a task failure.
        if (!isTerminalStatus(newState.status)) {
            throw new IllegalArgumentException("Invalid final status: " + newState.status);
        }

        // Terminal state is the last time that we update the state on this worker.
        newState.endTime = new Date();
        notifyStateChange(newState, null);
    }

    /**
     * Notify the parent worker of the new state of this item.
     *
     * @param newState The state to report, or null to report the current state.
     * @param followUpAction The action to perform after the state change has been communicated
     * to the remote.
     */
    private void notifyStateChange(ConfigInstallTaskItemState newState, final Runnable followUpAction) {
        // A null newState reports the current state, as onPost and onPatch do after setting status
        // in place.
        final ConfigInstallTaskItemState stateToUse = newState != null ? newState : state;
        // Terminal updates must run maybeCleanup. A followUpAction would replace it and leave the
        // worker registered.
        if (isTerminalStatus(stateToUse.status) && followUpAction != null) {
            throw new IllegalArgumentException("You may not specify a followUpAction" +
                    " if you are moving to a terminal state.");
        }

        // update to parent, and then optionally to the follow-up action.
        ConfigInstallTaskCollectionWorker.sendStatusUpdate(statusUpdateUri,
            stateToUse, new RestRequestCompletion() {
                // Reads state after it has been replaced by stateToUse, so it sees the status just
                // reported.
                private void maybeCleanup() {
                    if (isTerminalStatus(state.status)) {
                        getLogger().infoFmt(
                                "Worker moved to status '%s', unregistering '%s'",
                                state.status, getUri());

                        // The worker does not reside on disk so we only need
                        // to decouple it from the server
                        getServer().unRegisterWorker(ConfigInstallTaskWorker.this);
                    }
                }

                @Override
                public void completed(RestOperation operation) {
                    // Adopt the new state locally
                    state = stateToUse;

                    if (followUpAction != null) {
                        followUpAction.run();
                    } else {
                        maybeCleanup();
                    }
                }

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    getLogger().severeFmt("failed to update status to %s : %s",
                        state.status, RestHelper.throwableStackToString(ex));

                    // Adopt the new state locally even though the update failed
                    state = stateToUse;
                    if (followUpAction != null) {
                        followUpAction.run();
                    } else {
                        maybeCleanup();
                    }
                }
            });
    }
}
