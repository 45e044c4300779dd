package com.f5.rest.workers.analytics.avr;

/**
 * Extended result collection worker for generic AVR analytics VCMP module
 */
public class AvrVcmpResultCollectionWorker extends AvrReportResultCollectionWorker {

    /**
     * The "vcmp" key here must match the module name passed to super below.
     */
    public static final String WORKER_URI_PATH = buildUriPath("vcmp");

    public AvrVcmpResultCollectionWorker() {
        super("vcmp");
    }
}
