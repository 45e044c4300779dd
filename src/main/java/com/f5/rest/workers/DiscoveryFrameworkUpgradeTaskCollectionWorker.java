package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;

/***
 * A worker that creates and manages discovery framework upgrade tasks.
 */
public class DiscoveryFrameworkUpgradeTaskCollectionWorker extends
    TaskCollectionWorker<RootAccessFrameworkUpgradeState, RootAccessFrameworkUpgradeCollectionState, DiscoveryFrameworkUpgradeTaskWorker> {

    public static String WORKER_URI_PATH = "shared/discovery-framework-upgrades";

    /**
     * Binds the collection to its item state, collection state and task worker types. Instances
     * are not replicated.
     */
    public DiscoveryFrameworkUpgradeTaskCollectionWorker() {
        super(RootAccessFrameworkUpgradeState.class,
            RootAccessFrameworkUpgradeCollectionState.class,
            DiscoveryFrameworkUpgradeTaskWorker.class);
    
        this.setReplicated(false);
    }

    /**
     * When POSTed to it starts a new discovery framework upgrade task.
     *
     * @param startParams the parameters that the worker needs to start a new discovery framework
     *                    upgrade task
     */
    @Override
    protected void startTask(RootAccessFrameworkUpgradeState startParams, RestOperation request) {
        // Each POST starts one upgrade task worker with the posted parameters, passing false for
        // the storage flag.
        this.startTaskStoringWorkerState(startParams, request, false);
    }
}
