package com.f5.rest.workers.analytics.avr;

/**
 * This class is a subclass of the AvrReportResultCollectionWorker
 * It allows the states of the ip-intelligence module reported for a reporting task to be
 * fetched
 */
public class AvrIpIntelligenceResultCollectionWorker extends AvrReportResultCollectionWorker {

	/**
	 * This is built from the same "ip-intelligence" name that is passed to super; keep the two
	 * equal.
	 */
	public static final String WORKER_URI_PATH = buildUriPath("ip-intelligence");

	public AvrIpIntelligenceResultCollectionWorker() {
		super("ip-intelligence");
	}
}
