/*
 * Binds the asm-memory module to the shared report task worker; the same name builds its URI path
 * and tags posted tasks.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrAsmMemoryReportTaskCollectionWorker
		extends AvrGenerateReportTaskCollectionWorker {
	public static final String WORKER_URI_PATH = buildUriPath("asm-memory");

	public AvrAsmMemoryReportTaskCollectionWorker() {
		super("asm-memory");
	}

}
