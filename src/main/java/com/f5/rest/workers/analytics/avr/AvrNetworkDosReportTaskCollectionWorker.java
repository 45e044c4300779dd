/*
 * Registers the generic report-task collection worker for the "dos-l3" module, using the same
 * string for its URI path and its module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrNetworkDosReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker.buildUriPath("dos-l3");

    // Constructor which invokes base class constructor
    public AvrNetworkDosReportTaskCollectionWorker() {
        super("dos-l3");
    }
       
}
