/*
 * Registers the generic report-task collection worker for the "protocol-security-http" module,
 * with the same string for its URI path and its module, kept consistent in both places.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrProtocolSecurityHttpReportTaskCollectionWorker extends
        AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker
            .buildUriPath("protocol-security-http");

    // Constructor which invokes base class constructor
    public AvrProtocolSecurityHttpReportTaskCollectionWorker() {
        super("protocol-security-http");
    }   
}
