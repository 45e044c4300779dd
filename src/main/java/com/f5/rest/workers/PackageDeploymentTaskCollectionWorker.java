/*
 * Collection of package deployment tasks at shared/package-deployments. It binds the item and
 * collection state types and PackageDeploymentTaskWorker to the TaskCollectionWorker base, which
 * handles the tasks themselves.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.task.TaskCollectionWorker;

public class PackageDeploymentTaskCollectionWorker extends TaskCollectionWorker<
        PackageDeploymentItemState,
        PackageDeploymentCollectionState,
        PackageDeploymentTaskWorker> {
    public static final String WORKER_URI_PATH = "shared/package-deployments";

    @Override
    public void onStart(RestServer server) throws Exception {
        // Start is completed with the collection state class and the local diagnostics URI.
        this.completeStart(
                PackageDeploymentCollectionState.class,
                makeLocalUri("shared/diagnostics"));
    }

    public PackageDeploymentTaskCollectionWorker() {
        super(PackageDeploymentItemState.class,
                PackageDeploymentCollectionState.class,
                PackageDeploymentTaskWorker.class);
        // The collection is marked not replicated in the constructor, before the worker starts.
        this.setReplicated(false);
    }

    @Override
    protected void startTask(PackageDeploymentItemState startParams, RestOperation request) {
        // Each new task is started through startTaskStoringWorkerState, with false passed as its
        // flag.
        this.startTaskStoringWorkerState(startParams, request, false);
    }

}
