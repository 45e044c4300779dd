package com.f5.rest.workers.analytics.avr;

/**
 * Extended result collection worker for generic AVR analytics UDP module
 */
public class AvrUdpResultCollectionWorker extends AvrReportResultCollectionWorker {

    /**
     * The "udp" key here must match the module name passed to super below.
     */
    public static final String WORKER_URI_PATH = buildUriPath("udp");

    public AvrUdpResultCollectionWorker() {
        super("udp");
    }
}
