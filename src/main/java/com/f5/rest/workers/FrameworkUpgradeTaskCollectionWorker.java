/*
 * Collection worker for framework upgrade requests, typed to FrameworkUpgradeState items, their
 * collection state and FrameworkUpgradeTaskWorker. Each request is started through
 * startTaskStoringWorkerState.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;

public class FrameworkUpgradeTaskCollectionWorker extends
        TaskCollectionWorker<FrameworkUpgradeState, FrameworkUpgradeCollectionState, FrameworkUpgradeTaskWorker> {

    public static String WORKER_URI_PATH = "shared/framework-upgrades";

    public FrameworkUpgradeTaskCollectionWorker() {
        super(FrameworkUpgradeState.class,
                FrameworkUpgradeCollectionState.class,
                FrameworkUpgradeTaskWorker.class);
        // Set in the constructor so it holds from the start; this collection is marked as not
        // replicated.
        this.setReplicated(false);
    }

    @Override
    protected void startTask(FrameworkUpgradeState frameworkUpgradeRequest, RestOperation restOp) {
        startTaskStoringWorkerState(frameworkUpgradeRequest, restOp, false);
    }
}
