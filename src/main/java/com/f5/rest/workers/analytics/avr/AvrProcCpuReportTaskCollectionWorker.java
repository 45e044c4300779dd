/*
 * Registers the generic report-task collection worker for the "proc-cpu" module, using the same
 * string for its URI path and its module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrProcCpuReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker
            .buildUriPath("proc-cpu");

    // Constructor which invokes base class constructor
    public AvrProcCpuReportTaskCollectionWorker() {
        super("proc-cpu");
    }   
}
