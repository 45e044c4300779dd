/*
 * Binds the application-security-network module to the shared report result collection worker and
 * exposes the URI path that worker builds for it.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrApplicationSecurityNetworkResultCollectionWorker extends AvrReportResultCollectionWorker {
	public static final String WORKER_URI_PATH = buildUriPath("application-security-network");

	public AvrApplicationSecurityNetworkResultCollectionWorker() {
		super("application-security-network");

	}
}
