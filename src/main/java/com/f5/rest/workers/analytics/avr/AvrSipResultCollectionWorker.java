/*
 * Serves stored report results for the "sip" module; the URI path and the module passed to the
 * base class use the same string, so change both together.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrSipResultCollectionWorker extends AvrReportResultCollectionWorker {
    
    /**
     * Report Collection Worker for Analytics Module- SIP
     */
    
    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker.buildUriPath("sip");

    // Constructor which invokes base class constructor
    public AvrSipResultCollectionWorker() {
        super("sip");
    }       
    
}
