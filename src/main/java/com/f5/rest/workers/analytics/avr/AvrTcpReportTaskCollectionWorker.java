/*
 * Registers the generic report-task collection worker for the "tcp" module, using the same string
 * for its URI path and its module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrTcpReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    public static final String WORKER_URI_PATH = AvrGenerateReportTaskCollectionWorker
            .buildUriPath("tcp");

    // Constructor which invokes base class constructor
    public AvrTcpReportTaskCollectionWorker() {
        super("tcp");
    }
      
    
}
