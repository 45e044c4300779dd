/*
 * Binds the cpu module to the shared report result collection worker and exposes its URI path.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrCpuResultCollectionWorker extends AvrReportResultCollectionWorker {
	public static final String WORKER_URI_PATH = buildUriPath("cpu");

	public AvrCpuResultCollectionWorker() {
		super("cpu");

	}
}
