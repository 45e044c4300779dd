/*
 * Registers the generic report-task collection worker for the "protocol-security" module, using
 * the same string for its URI path and its module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrProtocolSecurityReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker
            .buildUriPath("protocol-security");

    // Constructor which invokes base class constructor
    public AvrProtocolSecurityReportTaskCollectionWorker() {
        super("protocol-security");
    }   
}
