/*
 * Serves stored report results for the "protocol-security" module; the URI path and the base-class
 * module use the same string.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrProtocolSecurityResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker
            .buildUriPath("protocol-security");

    // Constructor which invokes base class constructor
    public AvrProtocolSecurityResultCollectionWorker() {
        super("protocol-security");
    }   
}
