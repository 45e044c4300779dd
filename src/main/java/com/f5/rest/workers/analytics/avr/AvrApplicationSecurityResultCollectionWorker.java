/*
 * Binds the application-security module to the shared report result collection worker and exposes
 * the URI path built for that module.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrApplicationSecurityResultCollectionWorker extends AvrReportResultCollectionWorker {
	public static final String WORKER_URI_PATH = buildUriPath("application-security");

	public AvrApplicationSecurityResultCollectionWorker() {
		super("application-security");

	}
}
