package com.f5.rest.common;

/**
 * Both fields are plain ints, so any field left unset reads as 0.
 */
public class RestWorkerHelperLogHistoryPatchState {
	
	/** the maximum amount of operation log history to maintain */
	public int historySize;
	
	/** the log level */
	public int logLevel;
}
