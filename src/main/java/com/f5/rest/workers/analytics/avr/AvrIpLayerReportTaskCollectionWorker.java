package com.f5.rest.workers.analytics.avr;

/**
 * This is a subclass of the AvrGenerateReportTaskCollectionWorker
 * that allows reporting requests for ip-layer module
 */
public class AvrIpLayerReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

	/**
	 * The path and the constructor both use "ip-layer"; change the two together.
	 */
	public static final String WORKER_URI_PATH = buildUriPath("ip-layer");

	public AvrIpLayerReportTaskCollectionWorker() {
		super("ip-layer");
	}
}
