package com.f5.rest.workers.analytics.avr;

/**
 * This is a subclass of the AvrGenerateReportTaskCollectionWorker
 * that allows reporting requests for http module
 */
public class AvrHttpReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

	/**
	 * The path and the constructor argument use the same name, "http"; change both together.
	 */
	public static final String WORKER_URI_PATH = buildUriPath("http");

	public AvrHttpReportTaskCollectionWorker() {
		super("http");
	}
}
