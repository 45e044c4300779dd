package com.f5.rest.workers.analytics.avr;

/**
 * Extended collection worker for generic AVR analytics VCMP module
 */
public class AvrVcmpReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    /**
     * The "vcmp" key here must match the module name passed to super below.
     */
    public static final String WORKER_URI_PATH = buildUriPath("vcmp");

    public AvrVcmpReportTaskCollectionWorker() {
        super("vcmp");
    }
}
