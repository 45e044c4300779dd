/*
 * Serves stored report results for the "dos-l3" module; the URI path and the base-class module use
 * the same string.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrNetworkDosResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker.buildUriPath("dos-l3");

    // Constructor which invokes base class constructor
    public AvrNetworkDosResultCollectionWorker() {
        super("dos-l3");
    }    
}
