/*
 * Runs one backup task per POST. The body is validated, the previous output file is removed, the
 * request is answered at once with the STARTED task, and the chosen action then runs as a
 * scheduled background job. Saves and deletes call tmsh directly and fail on a nonzero exit code.
 * Restores send an iControl request to localhost: the device id file is moved aside first and
 * moved back only if the request fails. completeTask marks the shared task field FINISHED or
 * FAILED from its errorMessage and reports it to the collection worker.
 */
package com.f5.rest.workers.system;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.SystemShellHelper;
import com.f5.rest.icontrol.IControlCompletion;
import com.f5.rest.icontrol.IControlOperation;
import com.f5.rest.icontrol.IControlRequestSender;
import com.f5.rest.icontrol.IControlTask;
import com.f5.rest.icontrol.IControlUserPassOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.io.File;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

/**
 * Performs tmsh and iControl commands to back up, restore or remove UCS
 * archives in the /var/local/ucs location using the passed in filename.
 *
 */
public class UcsBackupTaskWorker
    extends RestWorker {
    /**
     * The current task. onPost replaces it with each request body, and both the background job and
     * the iControl callbacks read and update it.
     */
    private UcsBackupTaskItemState task = new UcsBackupTaskItemState();

    /**
     * Sent with the admin user when installUcsBackup opens the local iControl request.
     */
    private static final String NONE_PASSWORD = "none";
    private static final String UCS_BACKUP_LOCATION = "/var/local/ucs/";
    /**
     * Removed before each task and read back by the collection worker as the last restore log.
     */
    private static final String UCS_BACKUP_FILENAME = UCS_BACKUP_LOCATION + "__configsync__.out";

    /**
     * Moves the machine id file to a backup location.
     */
    private final String[] moveMachineIdFile = new String[] {
            "mv",
            "/config/f5-rest-device-id",
            "/config/f5-rest-device-id.bak"
    };

    /**
     * Moves the machine id file back from the backup location.
     */
    private final String[] restoreMachineIdFile = new String[] {
            "mv",
            "/config/f5-rest-device-id.bak",
            "/config/f5-rest-device-id"
    };

    /**
     * Removes the old log file before the next command runs.
     */
    private final String[] removeLogFile = new String[]{
            "rm",
            "-f",
            UCS_BACKUP_FILENAME
    };

    @Override
    public void onStart(RestServer server) throws Exception {
        // Startup finishes in onStartCompleted, which sets the task's kind and selfLink.
        completeStart(UcsBackupTaskItemState.class, (URI[]) null);
    }

    /**
     * Makes the worker public.
     */
    public UcsBackupTaskWorker() {
        super.setPublic(true);
    }

    @Override
    protected void onStartCompleted(Object loadedState, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        super.makeKind(getUri().getPath(), this.task);

        // completeTask later turns selfLink into a local URI for sending status to the collection
        // worker.
        this.task.selfLink = super.makePublicUri(getUri());

        super.onStart(getServer());
    }

    @Override
    public void onPost(RestOperation post) {
        // The request body replaces the whole task field, so nothing from an earlier POST carries
        // over.
        this.task = post.getTypedBody(UcsBackupTaskItemState.class);
        if (!isValidPost()) {
            post.fail(new IllegalArgumentException(task.errorMessage));
            return;
        }

        this.task.startTime = new Date();
        this.task.status = TaskItemState.Status.STARTED;
        this.task.errorMessage = null;
        try {
            // Clears the previous output so the log read back by the collection worker belongs to
            // this task.
            runCommand(this.removeLogFile);
        } catch (Exception e) {
            post.fail(e);
        }
        // The POST is answered here with the STARTED state. The action's outcome is reported
        // later, only through completeTask.
        completeOperation(post, this.task, this.task, false, false);
        handleTask();
    }

    private boolean isValidPost() {

        // perform cursory validation on backup
        if (this.task.file == null || !this.task.file.endsWith(".ucs")) {
            this.task.errorMessage = "Must specify a filename that ends with .ucs.";
            return false;
        }

        // Runs after the suffix test, so a name such as ../a.ucs passes that test but is rejected
        // here.
        if (!isWithinBackupLocation(this.task.file)) {
            this.task.errorMessage = "Must specify a filename within " + UCS_BACKUP_LOCATION + ".";
            return false;
        }

        // perform cursory validation on an action
        if (this.task.action  == null) {
            this.task.errorMessage = "Must specify an action.";
            return false;
        }

        // append the UCS to the backup file name
        if (!this.task.file.endsWith(".ucs")) {
            this.task.file += ".ucs";
        }

        // Only a plain BACKUP refuses an existing archive; the encrypted and no-private-key
        // backups skip this check. For example, a.ucs fails here when /var/local/ucs/a.ucs is
        // already present.
        if (this.task.action.equals(UcsBackupTaskItemState.Action.BACKUP)) {
            String archiveFileName = UCS_BACKUP_LOCATION + this.task.file;
            File archive = new File(archiveFileName);
            if (archive.exists()) {
                this.task.errorMessage =
                        String.format(
                        "Backup %s already exists on the file system of the device you're attempting to back up."
                                + " To continue, remove this backup or choose a different name",
                        archiveFileName);

                return false;
            }
        }

        return true;
    }

    private static boolean isWithinBackupLocation(String file) {
        try {
            // The name is resolved against the normalized base and then normalized again to
            // collapse dot segments. For example, a.ucs becomes /var/local/ucs/a.ucs and passes,
            // while ../a.ucs becomes /var/local/a.ucs and fails.
            Path base = Paths.get(UCS_BACKUP_LOCATION).normalize();
            Path resolved = base.resolve(file).normalize();
            // An absolute name replaces the base when resolved, so it passes only if it lies under
            // the base. A name that resolves to the base directory itself is refused.
            return !resolved.equals(base) && resolved.startsWith(base);
        } catch (InvalidPathException e) {
            // A name that cannot be parsed as a path is treated as outside the location.
            return false;
        }
    }

    private void handleTask() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    switch (task.action) {
                    case BACKUP:
                        createBackup();
                        break;
                    case RESTORE:
                        restoreBackup();
                        break;
                    case RESTORE_WITH_ENCRYPTION:
                        restoreBackupWithEncryption();
                        break;
                    case RESTORE_WITH_NO_LICENSE:
                        restoreBackUpWithNoLicense();
                        break;
                    case RESTORE_WITH_NO_LICENSE_WITH_ENCRYPTION:
                        restoreBackUpWithNoLicenseWithEncryption();
                        break;
                    case BACKUP_WITH_NO_PRIVATE_KEYS:
                        createBackupWithNoPrivateKeys();
                        break;
                    case BACKUP_WITH_ENCRYPTION:
                        createBackupWithEncryption();
                        break;
                    case BACKUP_WITH_NO_PRIVATE_KEYS_WITH_ENCRYPTION:
                        createBackupWithNoPrivateKeysWithEncryption();
                        break;
                    case CLEANUP:
                        removeBackupFile();
                        break;
                    default:
                        getLogger().warningFmt("Invalid task action: %s",
                                       task.action.toString());
                    }
                } catch (Exception ex) {
                    // Any exception thrown by an action becomes the task's errorMessage, which
                    // completeTask turns into FAILED.
                    task.errorMessage = ex.getMessage();
                    getLogger().warningFmt("Failure with backup process %s.\n %s",
                                           task.id, RestHelper.throwableStackToString(ex));
                }

                // Runs after every action. For restores it runs as soon as sendRequest returns,
                // and if the restore fails, the failure callback calls completeTask again with
                // errorMessage set.
                completeTask();
            }
        };

        // Hands the action to the worker's scheduler so it runs after onPost has already answered
        // the request.
        scheduleTask(runnable, true, 0, 0, 1);
    }

    private void runTmshCommand(String[] tmshCommand) throws Exception {
        // Execute command
        SystemShellHelper.CommandState commandResult = SystemShellHelper.executeDirect(tmshCommand);

        if (0 == commandResult.errorCode) {
            return;
        } else {
            // Falls back to a fixed message when no stderr was captured, so the exception carries
            // text for errorMessage.
            String exceptionContext = (commandResult.stdError == null) ? "tmsh command failed" : commandResult.stdError;
            throw new Exception(exceptionContext);
        }
    }

    private void createBackup() throws Exception {
        // Format command
        String fileName = new File(UCS_BACKUP_LOCATION, task.file).getPath();
        String[] tmshCommand = new String[]{"tmsh", "save", "sys", "ucs", fileName};

        runTmshCommand(tmshCommand);
    }

    private void removeBackupFile() throws Exception {
        String fileName = new File(UCS_BACKUP_LOCATION, task.file).getPath();
        String[] tmshCommand = new String[]{"tmsh", "delete", "sys", "ucs", fileName};

        runTmshCommand(tmshCommand);
    }

    private void createBackupWithEncryption() throws Exception {
        // Builds the same full path by joining the directory and the name by hand.
        String fileName = "/var/local/ucs" + File.separatorChar + task.file;
        String passphrase = task.passphrase;
        // Format command
        String[] tmshCommand = new String[]{"tmsh", "save", "sys", "ucs", fileName, "passphrase", passphrase};

        runTmshCommand(tmshCommand);
    }

    private void createBackupWithNoPrivateKeysWithEncryption() throws Exception {
        String fileName = "/var/local/ucs" + File.separatorChar + task.file;
        String passphrase = task.passphrase;
        String[] tmshCommand = new String[]{"tmsh", "save", "sys", "ucs", fileName, "no-private-key",
                "passphrase", passphrase};

        runTmshCommand(tmshCommand);
    }

    private void createBackupWithNoPrivateKeys() throws Exception {
        String fileName = "/var/local/ucs" + File.separatorChar + task.file;
        // Format command
        String[] tmshCommand = new String[]{"tmsh", "save", "sys", "ucs", fileName, "no-private-key"};

        runTmshCommand(tmshCommand);
    }

    private void restoreBackupWithEncryption() throws Exception {
        final String filename = this.task.file;
        final String passphrase = this.task.passphrase;

        IControlTask task = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                // The iControl call receives the bare file name from the task, not the full path
                // that the save commands build.
                interfaces.getSystemConfigSync().install_encrypted_configuration(filename, passphrase);
            }
        };

        installUcsBackup(task);
    }

    private void restoreBackup() throws Exception {
        final String filename = this.task.file;

        IControlTask task = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                interfaces.getSystemConfigSync().install_configuration(filename);
            }
        };

        installUcsBackup(task);
    }

    private void restoreBackUpWithNoLicense() throws Exception {
        final String filename = this.task.file;

        IControlTask task = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                interfaces.getSystemConfigSync().install_all_configuration(filename);
            }
        };

        installUcsBackup(task);
    }


    private void restoreBackUpWithNoLicenseWithEncryption() throws Exception {
        final String filename = this.task.file;
        final String passphrase = this.task.passphrase;

        IControlTask task = new IControlTask() {
            @Override
            public void execute(IControlOperation operation, Interfaces interfaces) throws Exception {
                interfaces.getSystemConfigSync().install_all_encrypted_configuration(filename, passphrase);
            }
        };

        installUcsBackup(task);
    }

    /**
     * Install UCS backup.
     * @param task task containing the UCS backup.
     * @throws Exception if error occurred during backup install.
     */
    private void installUcsBackup(IControlTask task) throws Exception {
        // Read from the field for log and error messages, which is why this.task is written out:
        // the task parameter hides the field.
        final String filename = this.task.file;

        // Opens the local iControl request as admin with the fixed password value.
        IControlUserPassOperation operation = IControlUserPassOperation.create(
                getServer(), "localhost", "admin", NONE_PASSWORD);
        operation.setCompletion(new IControlCompletion() {

            @Override
            public void completed(IControlOperation iControlRequest) {
                getLogger().info("Restored from backup: " + filename);
            }

            @Override
            public void failed(Exception ex, IControlOperation iControlRequest) {
                getLogger().warning("Failed to restore from backup: " + filename);
                try {
                    // Undoes the move made before the request was sent. If the move back fails,
                    // the failure is only logged.
                    runCommand(restoreMachineIdFile);
                } catch (Exception e) {
                    getLogger().warning("Failed to restore machine id file: " + e.getMessage());
                }
                // Uses the exception's message when there is one and otherwise a generic message
                // naming the file, so errorMessage is non-empty and the task ends FAILED.
                UcsBackupTaskWorker.this.task.errorMessage = (ex == null || ex.getMessage() == null)
                        ? "Failed to restore from backup: " + filename : ex.getMessage();
                completeTask();
            }
        });

        // Moved aside before the request is sent. If this mv fails, the exception propagates and
        // no restore is sent. After a successful restore the file stays at its .bak name, where
        // UcsBackupConfigRestoreWorker can move it back.
        runCommand(this.moveMachineIdFile);
        IControlRequestSender.sendRequest(operation, task);
    }

    /**
     * Same exit-code handling as runTmshCommand, used here for the mv and rm commands.
     */
    private void runCommand(String[] tmshCommand) throws Exception {
        // Execute command
        SystemShellHelper.CommandState commandResult = SystemShellHelper.executeDirect(tmshCommand);

        if (0 == commandResult.errorCode) {
            return;
        } else {
            String exceptionContext = (commandResult.stdError == null)
                    ? "tmsh command failed" : commandResult.stdError;
            throw new Exception(exceptionContext);
        }
    }

    private void completeTask() {
        // A null or empty errorMessage counts as success.
        if (this.task.errorMessage != null && this.task.errorMessage.length() > 0) {
            this.task.status = TaskItemState.Status.FAILED;
        } else {
            this.task.status = TaskItemState.Status.FINISHED;
        }
        this.task.endTime = new Date();
        getLogger().fineFmt("Finished Backup Task %s with %s",
                            task.id, task.status);

        // Report the task status through the collection worker.
        TaskCollectionWorker.sendStatusUpdate(RestHelper.makeLocalUri(this.task.selfLink, null), this.task);
    }
}
