/*
 * Serves stored report results for the "swg" module; the URI path and the base-class module use
 * the same string.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrSwgResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker
            .buildUriPath("swg");

    // Constructor which invokes base class constructor
    public AvrSwgResultCollectionWorker() {
        super("swg");
    }   
}
