/*
 * Registers a task collection at shared/root-framework-upgrades whose items are
 * RootAccessFrameworkUpgradeState objects and whose per-task worker is
 * RootAccessFrameworkUpgradeTaskWorker. The class tokens passed to the base constructor bind the
 * item, collection state and worker types together, and the collection is marked as not
 * replicated.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;

/**
 * RootAccessFrameworkUpgradeTaskCollectionWorker handles the tasks for the
 * RootAccessFrameworkUpgradeTaskWorker
 *
 */
public class RootAccessFrameworkUpgradeTaskCollectionWorker
                    extends TaskCollectionWorker<RootAccessFrameworkUpgradeState, RootAccessFrameworkUpgradeCollectionState, RootAccessFrameworkUpgradeTaskWorker> {
    public static String WORKER_URI_PATH = "shared/root-framework-upgrades";

    public RootAccessFrameworkUpgradeTaskCollectionWorker() {
        super(RootAccessFrameworkUpgradeState.class, RootAccessFrameworkUpgradeCollectionState.class, RootAccessFrameworkUpgradeTaskWorker.class);
        setReplicated(false);
    }

    @Override
    protected void startTask(RootAccessFrameworkUpgradeState startParams, RestOperation request) {
        // Start parameters go straight to the base class with no checks or defaults applied here.
        startTaskStoringWorkerState(startParams, request, false);
    }
}
