/*
 * Registers the generic report-task collection worker for the "network" module, using one string
 * for its URI path and module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrNetworkReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker.buildUriPath("network");

    // Constructor which invokes base class constructor
    public AvrNetworkReportTaskCollectionWorker() {
        super("network");
    }
}
