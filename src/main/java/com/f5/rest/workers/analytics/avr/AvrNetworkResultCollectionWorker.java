/*
 * Serves stored report results for the "network" module; the URI path and the base-class module
 * share one string.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrNetworkResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker.buildUriPath("network");

    // Constructor which invokes base class constructor
    public AvrNetworkResultCollectionWorker() {
        super("network");
    }
}
