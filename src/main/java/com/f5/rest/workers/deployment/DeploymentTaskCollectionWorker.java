/*
 * Registers the deployment task collection at shared/deployment-tasks, pairing item state,
 * collection state and per-task worker classes.
 */
package com.f5.rest.workers.deployment;

import com.f5.rest.common.RestHelper;
import com.f5.rest.workers.task.TaskCollectionWorker;

public class DeploymentTaskCollectionWorker extends
        TaskCollectionWorker<DeploymentTaskItemState, DeploymentTaskCollectionState, DeploymentTaskWorker> {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/deployment-tasks");

    public DeploymentTaskCollectionWorker() {
        super(DeploymentTaskItemState.class, DeploymentTaskCollectionState.class, DeploymentTaskWorker.class);
        // Turns on task item auto-update in the base TaskCollectionWorker.
        setTaskItemAutoUpdated(true);
    }
}
