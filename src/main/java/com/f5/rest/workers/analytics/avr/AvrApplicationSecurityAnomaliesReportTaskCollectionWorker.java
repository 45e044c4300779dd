/*
 * Binds the application-security-anomalies module to the shared report task worker, whose static
 * path joins tm, analytics, the module name and generate-report.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrApplicationSecurityAnomaliesReportTaskCollectionWorker
		extends AvrGenerateReportTaskCollectionWorker {
	public static final String WORKER_URI_PATH = buildUriPath("application-security-anomalies");

	public AvrApplicationSecurityAnomaliesReportTaskCollectionWorker() {
		super("application-security-anomalies");
	}

}
