/*
 * Serves stored report results for the "protocol-security-http" module; the URI path and the
 * base-class module use the same string, so change both together.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrProtocolSecurityHttpResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker
            .buildUriPath("protocol-security-http");

    // Constructor which invokes base class constructor
    public AvrProtocolSecurityHttpResultCollectionWorker() {
        super("protocol-security-http");
    }   
    
}
