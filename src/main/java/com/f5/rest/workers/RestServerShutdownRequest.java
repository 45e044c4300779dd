/*
 * Body of a PATCH that makes the diagnostics worker shut down or restart the host.
 */
package com.f5.rest.workers;

/**
 * Patch body asking the diagnostics worker to shut down the server host;
 * isRestartRequest is passed on to the host shutdown.
 */
public class RestServerShutdownRequest {
	public Boolean isRestartRequest = null;
}
