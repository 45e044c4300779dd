/*
 * Binds the application-security-anomalies module to the shared report result collection worker
 * and exposes the URI path that worker builds for it.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrApplicationSecurityAnomaliesResultCollectionWorker extends AvrReportResultCollectionWorker {
	public static final String WORKER_URI_PATH = buildUriPath("application-security-anomalies");

	public AvrApplicationSecurityAnomaliesResultCollectionWorker() {
		super("application-security-anomalies");

	}
}
