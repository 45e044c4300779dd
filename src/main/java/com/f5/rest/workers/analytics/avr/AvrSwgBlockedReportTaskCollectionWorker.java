/*
 * Registers the generic report-task collection worker for the "swg-blocked" module, using the same
 * string for its URI path and its module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrSwgBlockedReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker
            .buildUriPath("swg-blocked");
    
    // Constructor which invokes base class constructor
    public AvrSwgBlockedReportTaskCollectionWorker() {
        super("swg-blocked");
    }   
    
}
