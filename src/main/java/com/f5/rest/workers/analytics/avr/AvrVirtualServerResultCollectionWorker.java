package com.f5.rest.workers.analytics.avr;

/**
 * Extended result collection worker for generic AVR analytics Virtual module
 */
public class AvrVirtualServerResultCollectionWorker extends AvrReportResultCollectionWorker {

    /**
     * The "virtual" key here must match the module name passed to super below.
     */
    public static final String WORKER_URI_PATH = buildUriPath("virtual");

    public AvrVirtualServerResultCollectionWorker() {
        super("virtual");
    }
}
