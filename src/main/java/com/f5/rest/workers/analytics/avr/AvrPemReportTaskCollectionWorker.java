/*
 * Registers the generic report-task collection worker for the "pem" module, using the same string
 * for its URI path and its module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrPemReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker
            .buildUriPath("pem");

    // Constructor which invokes base class constructor
    public AvrPemReportTaskCollectionWorker() {
        super("pem");
    }   
    
}
