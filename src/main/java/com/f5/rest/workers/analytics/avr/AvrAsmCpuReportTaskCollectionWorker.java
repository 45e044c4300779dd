/*
 * Binds the asm-cpu module to the shared report task worker; the name builds its URI path and tags
 * posted tasks.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrAsmCpuReportTaskCollectionWorker
		extends AvrGenerateReportTaskCollectionWorker {
	public static final String WORKER_URI_PATH = buildUriPath("asm-cpu");

	public AvrAsmCpuReportTaskCollectionWorker() {
		super("asm-cpu");
	}

}
