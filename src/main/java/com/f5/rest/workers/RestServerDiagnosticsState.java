/*
 * Holds the diagnostics worker's data: host parameters, log and tracing levels, URI filter lists,
 * JVM memory and thread figures, collected log entries, and per-URI operation traces with their
 * counts. A single long-lived instance keeps the settings and the traces, and each read fills a
 * separate instance with fresh results.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperationTrace;
import com.f5.rest.common.RestWorkerState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RestServerDiagnosticsState extends RestWorkerState {

	/**
	 * Used when no per-URI trace limit has been set, and as the fallback when the limit field is
	 * null.
	 */
	public static final Long DEFAULT_TRACE_LIMIT_PER_WORKER = 1000L;

	public static String STAT_NAME_AVAILABLE_MEMORY_BYTES;
	public static String STAT_NAME_NUMBER_OF_WORKERS;

	/**
	 * Memory figures from the byte fields converted to megabytes, plus the used share of the
	 * maximum heap as a percentage.
	 */
	public static class CalculatedJvm {
		public long jvmMaxMemoryMB;
		public long jvmTotalMemoryMB;
		public long jvmUsedMemoryMB;
		public long jvmFreeMemoryMB;
		public long jvmRealFreeMemoryMB;
		public Double jvmRealMemoryUsedPercent;

	}

	public RestWorkerHostParameters hostParameters;

	public String operationTracingLevel;
	public String frameworkLogLevel;
	public Set<String> uriPathWhiteList;
	public Set<String> uriPathBlackList;
	public String workerLogLevel;

	public long jvmUsedMemory;
	public long jvmRealFreeMemory;
	public long jvmFreeMemory;
	public long jvmTotalMemory;
	public long jvmMaxMemory;
	public CalculatedJvm jvmCalc;
	public long jvmAvailableProcessors;
	public long jvmThreadCount;

	public List<String> severeLogs;
	public List<String> warningLogs;
	public List<String> exceptionLogs;
	public Map<String, List<String>> threadStackTraces;

	/**
	 * Keyed by the full URI string of a traced request.
	 */
	public Map<String, Set<RestOperationTrace>> traces;
	/**
	 * Running count per URI key that tracks the size of the matching set in traces; it is
	 * transient, so serializers that honour the modifier leave it out of responses.
	 */
	transient Map<String,AtomicLong> traceCounts;
	public Long traceLimitPerWorker;
	public Date startTime;

	{
		hostParameters = new RestWorkerHostParameters();
		severeLogs = new ArrayList<>();
		warningLogs = new ArrayList<>();
		exceptionLogs = new ArrayList<>();
		traces = new ConcurrentHashMap<>();
		traceCounts = new ConcurrentHashMap<>();
	}

}
