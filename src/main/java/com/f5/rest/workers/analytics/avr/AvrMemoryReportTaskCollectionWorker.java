package com.f5.rest.workers.analytics.avr;

/**
 * This is a subclass of the AvrGenerateReportTaskCollectionWorker
 * that allows reporting requests for memory module
 */
public class AvrMemoryReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {

	/**
	 * The path and the constructor both use "memory"; change the two together.
	 */
	public static final String WORKER_URI_PATH = buildUriPath("memory");

	public AvrMemoryReportTaskCollectionWorker() {
		super("memory");
	}
}
