/*
 * Serves stored report results for the "tcp" module; the URI path and the base-class module use
 * the same string.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrTcpResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker
            .buildUriPath("tcp");

    // Constructor which invokes base class constructor
    public AvrTcpResultCollectionWorker() {
        super("tcp");
    }   
    
}
