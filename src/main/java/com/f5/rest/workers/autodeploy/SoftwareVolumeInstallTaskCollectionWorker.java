/*
 * Manages software volume install tasks as a collection whose items change only when a client
 * starts them. The constructor turns off automatic item updates and replication. At startup, tasks
 * still marked running are rewritten: finished if they were rebooting into the new volume, failed
 * otherwise. The rewritten collection is PUT back, and only then does base startup complete. PATCH
 * requests pass through validatePatchParams, which accepts only moving a CREATED task to STARTED
 * without setting system-owned fields.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.util.Date;

/**
 * A collection of SoftwareVolumeInstall tasks, used to manage software volume installs.
 */
public class SoftwareVolumeInstallTaskCollectionWorker
        extends TaskCollectionWorker <SoftwareVolumeInstallTaskItemState,
                                      SoftwareVolumeInstallTaskCollectionState,
                                      SoftwareVolumeInstallTaskWorker> {
    public static final String WORKER_URI_PATH =
            RestHelper.buildUriPath(WellKnownPorts.AUTODEPLOY_PATH_PREFIX,
                    "software-volume-install");

    public SoftwareVolumeInstallTaskCollectionWorker() {
        super(SoftwareVolumeInstallTaskItemState.class,
                SoftwareVolumeInstallTaskCollectionState.class,
                SoftwareVolumeInstallTaskWorker.class);

        // We don't auto-update the state, since the user specifies it
        // instead, to trigger the install.
        setTaskItemAutoUpdated(false);

        setReplicated(false);
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx,
            final Exception availabilityEx) throws Exception {
        // The loaded state is cast directly, so it must be this worker's collection type.
        SoftwareVolumeInstallTaskCollectionState collectionState = 
            (SoftwareVolumeInstallTaskCollectionState) state;

        // We cannot call super.onStartCompleted until we've handled the
        // possibility of abandoned running tasks at a collection-level.
        boolean isModified = false;
        // Each item that the inherited isRunning check reports as running is rewritten and marked
        // ABANDONED_AT_STARTUP with a progress note; other items are left as loaded.
        for (SoftwareVolumeInstallTaskItemState item : collectionState.items) {
            if (!isRunning(item.status)) {
                continue;
            }
            isModified = true;
            item.subState = SoftwareVolumeInstallTaskItemState.SubState.ABANDONED_AT_STARTUP;
            item.progress = "Found abandoned at startup";
            
            // In the regular abandoned case, we mark the item as failed.
            // But if we're rebooting into the volume, we optimistically
            // assume that this was successful.
            if (item.postInstallAction ==
                    SoftwareVolumeInstallTaskItemState.PostInstallAction.REBOOT_INTO_VOLUME) {
                // For example, a running task with REBOOT_INTO_VOLUME becomes FINISHED with
                // endTime set to now, while one with SET_DEFAULT_BOOT_VOLUME or no action falls
                // through to the failed case below.
                getLogger().infoFmt("%s: Abandoned task assumed finished, sice it involved"
                        + " reboot.", item.id);
                item.status = TaskItemState.Status.FINISHED;
                item.endTime = new Date();
                continue;
            }
            
            // Failed items get an errorMessage but no endTime.
            getLogger().infoFmt("%s: Abandoned task assumed failed.", item.id);
            item.status = TaskItemState.Status.FAILED;
            item.errorMessage =
                    "Unexpectedly found in running state on startup.";
        }
        
        // Without changes, base startup runs directly; with changes, it waits until the rewritten
        // collection has been PUT, so base startup sees the corrected statuses.
        if (!isModified) {
            super.onStartCompleted(state, stateLoadEx, availabilityEx);
        } else {
            putCollectionStartupState(collectionState, stateLoadEx, availabilityEx);
        }
    }
    
    /**
     * Saves the rewritten collection and finishes base startup from the PUT's completion, passing
     * the modified collectionState as the state.
     */
    private void putCollectionStartupState(
            final SoftwareVolumeInstallTaskCollectionState collectionState,
            final Exception stateLoadEx, Exception availabilityEx) {
        RestRequestCompletion putCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                try {
                    SoftwareVolumeInstallTaskCollectionWorker.super.onStartCompleted(
                            collectionState, stateLoadEx, availabilityEx);
                } catch (Exception ex) {
                    // If base startup throws after the PUT succeeded, the error is logged and the
                    // worker unregisters itself from the server.
                    getLogger().severeFmt("Failed to complete startup after successful"
                            + " PUT to collection: %s",
                            RestHelper.throwableStackToString(ex));
                    getServer().unRegisterWorker(
                            SoftwareVolumeInstallTaskCollectionWorker.this);
                } 
            }
            @Override
            public void failed(Exception ex, RestOperation operation) {
                // On a failed PUT, base startup never runs; this log is the only record of it.
                getLogger().severeFmt("Could not PUT updated collection state on startup."
                        + " Collection will not be usable, due to: %s",
                        RestHelper.throwableStackToString(ex));
            }
        };
        
        RestOperation putRequest = RestOperation.create()
            .setUri(getUri())
            .setMethod(RestOperation.RestMethod.PUT)
            .setBody(collectionState)
            .setCompletion(putCompletion);
        // The PUT targets this worker's own URI and goes through callDerivedRestMethod rather than
        // RestRequestSender.
        callDerivedRestMethod(putRequest, putRequest.getMethod(), false);
    }

    @Override
    protected void onPatch(RestOperation request) {
            // The merge result exposes the client's fields, the stored item and the merged item,
            // which the validation compares before the base patch applies anything.
            RestCollectionMergeResult<SoftwareVolumeInstallTaskItemState> merge = 
                getMergeResultFromRequest(request);
            String error = validatePatchParams(merge);
            if (error != null) {
                // An invalid patch fails with an IllegalArgumentException carrying the validation
                // message, and the base patch is not run.
                request.fail(new IllegalArgumentException(error));
                return;
            }

            super.onPatch(request);
    }

    /**
     * @return An error message, or null on success.
     */
    private String validatePatchParams(
            RestCollectionMergeResult<SoftwareVolumeInstallTaskItemState> merge) {
        // A patch may not change the image or the volume, and these two are checked before the
        // status.
        if (merge.clientState.softwareImageReference != null) {
            return "You may not specify softwareImageReference";
        }
        if (merge.clientState.softwareVolumeName != null) {
            return "You may not specify softwareVolumeName";
        }
        // A patch must carry a status, since the only accepted patch is a status change.
        if (merge.clientState.status == null) {
            return "You must specify a new status";
        }
        // Compares the stored status with the merged one. For example, a stored CREATED task
        // patched with status STARTED goes on to the field checks, while a stored FINISHED task
        // patched to STARTED gets the message ending "You tried 'FINISHED' to 'STARTED'."
        if ((merge.storageState.status == TaskItemState.Status.CREATED) &&
                (merge.mergedState.status == TaskItemState.Status.STARTED)) {
            // This corresponds to a front-end telling us to start our install.
            if (merge.clientState.id != null) {
                return "You may not specify the ID";
            }
            if (merge.clientState.startTime != null) {
                return "You may not specify the startTime";
            }
            if (merge.clientState.endTime != null) {
                return "You may not specify the endTime";
            }
            if (merge.clientState.description != null) {
                return "You may not specify the description";
            }
            if (merge.clientState.errorMessage != null) {
                return "You may not specify the errorMessage";
            }
            if (merge.clientState.progress != null) {
                return "You may not specify the progress";
            }
            if (merge.clientState.numericProgress != null) {
                return "You may not specify the numericProgress";
            }
            // postInstallAction is not among the checked fields, so a start patch may still set
            // it.
            if (merge.clientState.taskWorkerReference != null) {
                return "You may not specify the taskWorkerReference";
            }
            // This is the only supported transition.
            return null;
        } else {
            return String.format("Invalid patch. You may only set a CREATED task to STARTED."
                    + " You tried '%s' to '%s'.",
                    merge.storageState.status, merge.mergedState.status);
        }
    }
}
