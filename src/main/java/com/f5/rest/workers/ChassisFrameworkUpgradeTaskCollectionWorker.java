/*
 * Task collection for chassis framework upgrades. It reuses the root-access upgrade state types
 * and runs each task in a ChassisFrameworkUpgradeTaskWorker. The collection is not replicated, and
 * tasks are started through startTaskStoringWorkerState.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;

/**
 * Collection of chassis framework upgrade tasks.
 *
 */
public class ChassisFrameworkUpgradeTaskCollectionWorker
                extends TaskCollectionWorker<RootAccessFrameworkUpgradeState,
                                             RootAccessFrameworkUpgradeCollectionState,
                                             ChassisFrameworkUpgradeTaskWorker> {
    public static final String WORKER_URI_PATH = "shared/chassis-framework-upgrades";

    public ChassisFrameworkUpgradeTaskCollectionWorker() {
        super(RootAccessFrameworkUpgradeState.class,
              RootAccessFrameworkUpgradeCollectionState.class,
              ChassisFrameworkUpgradeTaskWorker.class);
        // Items in this collection are kept out of replication.
        this.setReplicated(false);
    };

    @Override
    protected void startTask(
            RootAccessFrameworkUpgradeState startParams,
            RestOperation request) {
        this.startTaskStoringWorkerState(startParams, request, false);
    }
}
