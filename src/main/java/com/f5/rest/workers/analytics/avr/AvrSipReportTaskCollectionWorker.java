/*
 * Registers the generic report-task collection worker for the "sip" module, using the same string
 * for its URI path and its module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrSipReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker
            .buildUriPath("sip");

    // Constructor which invokes base class constructor
    public AvrSipReportTaskCollectionWorker() {
        super("sip");
    }   
}
