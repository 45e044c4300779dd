/*
 * Registers the generic report-task collection worker for the "swg" module, using the same string
 * for its URI path and its module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrSwgReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker
            .buildUriPath("swg");

    // Constructor which invokes base class constructor
    public AvrSwgReportTaskCollectionWorker() {
        super("swg");
    }   
}
