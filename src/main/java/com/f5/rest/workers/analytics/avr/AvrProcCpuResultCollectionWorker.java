/*
 * Serves stored report results for the "proc-cpu" module; the URI path and the base-class module
 * use the same string.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrProcCpuResultCollectionWorker extends AvrReportResultCollectionWorker {

    public static final String WORKER_URI_PATH = AvrReportResultCollectionWorker
            .buildUriPath("proc-cpu");

    // Constructor which invokes base class constructor
    public AvrProcCpuResultCollectionWorker() {
        super("proc-cpu");
    }   
}
