package com.f5.rest.workers.analytics.avr;

/**
 * Extended collection worker for generic AVR analytics UDP module
 */
public class AvrUdpReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

    /**
     * The "udp" key here must match the module name passed to super below.
     */
    public static final String WORKER_URI_PATH = buildUriPath("udp");

    public AvrUdpReportTaskCollectionWorker() {
        super("udp");
    }
}
