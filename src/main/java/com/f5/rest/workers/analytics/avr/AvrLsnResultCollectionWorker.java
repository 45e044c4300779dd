package com.f5.rest.workers.analytics.avr;

/**
 * This class is a subclass of the AvrReportResultCollectionWorker
 * It allows the states of the lsn-pool module reported for a reporting task to be
 * fetched
 */
public class AvrLsnResultCollectionWorker extends AvrReportResultCollectionWorker {
	/**
	 * This is built from the same "lsn-pool" name that is passed to super; keep the two equal.
	 */
	public static final String WORKER_URI_PATH = buildUriPath("lsn-pool");

	public AvrLsnResultCollectionWorker() {
		super("lsn-pool");
	}
}
