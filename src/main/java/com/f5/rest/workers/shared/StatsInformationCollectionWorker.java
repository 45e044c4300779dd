package com.f5.rest.workers.shared;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownStats;

/**
 * Manages creation/index of StatInformationWorker.
 */
public class StatsInformationCollectionWorker extends
        RestCollectionWorker<StatInformationState, StatInformationCollectionState> {

    /**
     * URI path.
     */
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/", "stats-information");

    /**
     * Create the collection worker.
     */
    public StatsInformationCollectionWorker() {
        // Binds the item and collection types used by the base collection worker.
        super(StatInformationState.class, StatInformationCollectionState.class);
    }

    /**
     * {@inheritDoc}
     */
    public StatsInformationCollectionWorker(Class<StatInformationState> itemClass,
            Class<StatInformationCollectionState> collectionClass) {
        super(itemClass, collectionClass);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Also, mark service persisted.
     */
    @Override
    public void onStart(RestServer server) throws Exception {
        // persist this worker's state
        super.setPersisted(true);
        // Persistence is set before the base start runs, so it is in effect during start.
        super.onStart(server);
    }

    /**
     * Called upon start complete for correctness.
     */
    @Override
    protected void onStartCompleted(Object loadedState, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {
        // Base start completion runs first; only then are the standard stats required to be
        // present under this collection's URI.
        super.onStartCompleted(loadedState, stateLoadEx, availabilityEx);

        // Require standard namespace definitions to be present.
        WellKnownStats.requireStatsPresent(getUri(), WellKnownStats.STANDARD_ADC_STATS_INFO);
    }
}
