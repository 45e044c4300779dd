/*
 * Serves stored report results for the "swg-blocked" module; the URI path and the base-class
 * module use the same string.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrSwgBlockedResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker
            .buildUriPath("swg-blocked");

    // Constructor which invokes base class constructor
    public AvrSwgBlockedResultCollectionWorker() {
        super("swg-blocked");
    }   
}
