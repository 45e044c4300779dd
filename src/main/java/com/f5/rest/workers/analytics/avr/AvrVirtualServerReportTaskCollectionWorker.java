package com.f5.rest.workers.analytics.avr;

/**
 * Extended collection worker for generic AVR analytics Virtual module
 */
public class AvrVirtualServerReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    /**
     * The "virtual" key here must match the module name passed to super below.
     */
    public static final String WORKER_URI_PATH = buildUriPath("virtual");

    public AvrVirtualServerReportTaskCollectionWorker() {
        super("virtual");
    }
}
