/*
 * Collection worker for config install tasks, with replication and task item auto-update both
 * turned off in the constructor. PATCH requests are screened before the base handler runs. The
 * only change accepted is a stored CREATED task moving to STARTED, and the client may not set the
 * file, destination or task bookkeeping fields. Any violation fails the request with
 * IllegalArgumentException.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

/**
 * Track the status of an Config tar install task
 */
public class ConfigInstallTaskCollectionWorker
        extends TaskCollectionWorker<ConfigInstallTaskItemState,
        ConfigInstallTaskCollectionState, ConfigInstallTaskWorker> {
    public static final String WORKER_URI_PATH =
            WellKnownPorts.AUTODEPLOY_CONFIG_INSTALL_WORKER_URI_PATH;

    public ConfigInstallTaskCollectionWorker() {
        super(ConfigInstallTaskItemState.class, ConfigInstallTaskCollectionState.class,
                ConfigInstallTaskWorker.class);
        setTaskItemAutoUpdated(false);
        setReplicated(false);
    }

    @Override
    protected void onPatch(RestOperation request) {
        // The merge result holds the client's fields, the stored item and their merged result,
        // which the checks below compare.
        RestCollectionMergeResult<ConfigInstallTaskItemState> merge =
                getMergeResultFromRequest(request);

        // A null return means the patch passed every check.
        String error = validatePatchParams(merge);
        if (error != null) {
            request.fail(new IllegalArgumentException(error));
            return;
        }

        super.onPatch(request);
    }

    /**
     * Returns the first rule broken, or null. Fields that are always rejected are checked first,
     * then the status move, then the bookkeeping fields.
     */
    private String validatePatchParams(RestCollectionMergeResult<ConfigInstallTaskItemState> merge) {
        if (merge.clientState.baseFileName != null) {
            return "You may not specify a baseFileName";
        } else if (merge.clientState.destDir != null) {
            return "You may not specify destDir";
        } else if (merge.clientState.status == null) {
            return "You must specify a new status";
        }

        // Example: stored CREATED and client status STARTED passes. Client status FINISHED gives
        // "You tried 'CREATED' to 'FINISHED'".
        if (merge.storageState.status == TaskItemState.Status.CREATED &&
            merge.mergedState.status == TaskItemState.Status.STARTED) {
            if (merge.clientState.id != null) {
                return "You may not specify the ID";
            } else if (merge.clientState.startTime != null) {
                return "You may not specify the startTime";
            } else if (merge.clientState.endTime != null) {
                return "You may not specify the endTime";
            } else if (merge.clientState.description != null) {
                return "You may not specify the description";
            } else if (merge.clientState.errorMessage != null) {
                return "You may not specify the errorMessage";
            } else if (merge.clientState.progress != null) {
                return "You may not specify the progress";
            } else if (merge.clientState.numericProgress != null) {
                return "You may not specify the numericProgress";
            } else if (merge.clientState.taskWorkerReference != null) {
                return "You may not specify the taskWorkerReference";
            }
        } else {
            // Any other pair of stored and merged statuses ends up here, including a task that is
            // already STARTED.
            return String.format("Invalid patch. You may only set a CREATED task " +
                            "to STARTED. You tried '%s' to '%s'.",
                    merge.storageState.status, merge.mergedState.status);
        }

        return null;
    }
}
