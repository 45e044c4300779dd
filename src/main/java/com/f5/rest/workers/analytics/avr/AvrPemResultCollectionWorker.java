/*
 * Serves stored report results for the "pem" module; the URI path and the base-class module use
 * the same string.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrPemResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker.buildUriPath("pem");

    // Constructor which invokes base class constructor
    public AvrPemResultCollectionWorker() {
        super("pem");
    }   
    
}
