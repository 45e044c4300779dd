package com.f5.rest.workers.analytics.avr;

/**
 * This is a subclass of the AvrGenerateReportTaskCollectionWorker
 * that allows reporting requests for ip-intelligence module
 */
public class AvrIpIntelligenceReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

	/**
	 * The path and the constructor both use "ip-intelligence"; keep the two names identical.
	 */
	public static final String WORKER_URI_PATH = buildUriPath("ip-intelligence");

	public AvrIpIntelligenceReportTaskCollectionWorker() {
		super("ip-intelligence");
	}
}
