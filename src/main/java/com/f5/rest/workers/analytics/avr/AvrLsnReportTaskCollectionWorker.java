package com.f5.rest.workers.analytics.avr;

/**
 * This is a subclass of the AvrGenerateReportTaskCollectionWorker
 * that allows reporting requests for lsn-pool module
 */
public class AvrLsnReportTaskCollectionWorker extends AvrGenerateReportTaskCollectionWorker {
	/**
	 * The path and the constructor both use "lsn-pool"; change the two together.
	 */
	public static final String WORKER_URI_PATH = buildUriPath("lsn-pool");

	public AvrLsnReportTaskCollectionWorker() {
		super("lsn-pool");
	}
}
