/*
 * Serves server diagnostics over REST: JVM memory and thread stacks, severe, warning and exception
 * entries read from the restjavad log files, and traces of outgoing and incoming operations. A GET
 * copies the worker state and fills the copy for the requested sub-path (or all three parts), then
 * sends it once the filling completes. PUT and PATCH change tracing levels, log levels, trace
 * limits and URI filter lists in the shared state; a PATCH with a restart flag shuts the host down
 * instead. When the operation tracing level is FINE or finer, a completion handler registered with
 * the sender and receiver trace managers records each operation into per-URI sets capped by the
 * trace limit.
 */
package com.f5.rest.workers;

import com.f5.rest.common.ByteUnit;
import com.f5.rest.common.RestClientConnectionManager;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestOperationTrace;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestReceiver;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The REST framework server diagnostics worker.
 */
public class RestServerDiagnosticsWorker extends RestWorker {

	/** The URI path of the diagnostics worker. */
	static final String WORKER_URI_PATH = "shared/diagnostics";

	/** The URI suffix for retrieving the server logs. */
	public static final String LOGS_URI_SUFFIX = "/logs";
	/** The URI suffix for retrieving the JVM runtime information. */
	public static final String RUNTIME_URI_SUFFIX = "/runtime";
	/** The URI suffix for retrieving the operation traces. */
	public static final String TRACES_URI_SUFFIX = "/traces";

	/**
	 * Formatted with indexes 2, 1 and 0, giving the three files read.
	 */
	private static final String RESTJAVAD_LOG_FILE_PATH_FORMAT = "/var/log/restjavad.%d.log";
	private static final String SEVERE_LEVEL_LOG = "[SEVERE]";
	private static final String SEVERE_LEVEL_LOG_ABBREVIATION = "[S]";
	private static final String WARNING_LEVEL_LOG = "[WARNING]";
	private static final String WARNING_LEVEL_LOG_ABBREVIATION = "[W]";
	private static final String EXCEPTION_LOG = "Exception";
	public static final String SIGNAL_START_IGNORE_LOGS = "STARTING NEGATIVE TEST CASES <<<<<<<<<<<<<<<<<<<<";
	public static final String SIGNAL_STOP_IGNORE_LOGS = "FINISHED WITH NEGATIVE TEST CASES >>>>>>>>>>>>>>>>>>>>";
	/**
	 * Highest log file index; the read loop runs from this value down to 0.
	 */
	private static final int RESTJAVAD_LOG_FILES = 2;

	public static final String PACKAGE_NOT_INSTALLED_MESSAGE = "not installed";

	/**
	 * Long-lived state that holds settings and collected traces; GET works on a clone of it.
	 */
	private final RestServerDiagnosticsState state = new RestServerDiagnosticsState();
	/**
	 * Handler given to the sender and receiver trace managers; each completed operation is passed
	 * to addRequestTrace, and failures are ignored.
	 */
	private RestRequestCompletion tracingNotification;

	@Override
	public void onStart(RestServer server) throws Exception {
		super.setSynchronized(true);
		super.setPersisted(false);
		super.setPublic(true);
		super.makeKind(WORKER_URI_PATH, this.state);
		this.state.selfLink = getSelfLink();
		this.state.operationTracingLevel = RestHelper.getOperationTracingLevel().toString();
		this.state.startTime = new Date( TimeUnit.MICROSECONDS.toMillis(server.getStartTimeMicros()));
		this.state.traceLimitPerWorker =  RestServerDiagnosticsState.DEFAULT_TRACE_LIMIT_PER_WORKER;
		this.tracingNotification = new RestRequestCompletion() {

			@Override
			public void completed(RestOperation operation) {
				RestServerDiagnosticsWorker.this.addRequestTrace(operation);
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
			}

		};

		// Registration of the sub-paths comes after the base start, so all three suffixes reach
		// this same worker.
		super.onStart(server);

		server.registerWorkerUri(WORKER_URI_PATH + LOGS_URI_SUFFIX,
				this);
		server.registerWorkerUri(WORKER_URI_PATH + RUNTIME_URI_SUFFIX,
				this);
		server.registerWorkerUri(WORKER_URI_PATH + TRACES_URI_SUFFIX,
				this);
	}

	/**
	 * Gives the response the live traces map of the worker state, then completes at once.
	 */
	private void getTraceInfo(final RestServerDiagnosticsState currentState,
			final RestRequestCompletion completion) {
		currentState.traces = this.state.traces;
		completion.completed(null);
	}

	/**
	 * Used memory is total minus free, and real free is max minus used. Example: max 512 MB, total
	 * 256 MB, free 56 MB gives used 200 MB, real free 312 MB, and used percent 200/512*100 =
	 * 39.06.
	 */
	private void getRuntimeInfo(final RestServerDiagnosticsState currentState,
			final RestRequestCompletion completion) {
		currentState.jvmFreeMemory = Runtime.getRuntime().freeMemory();
		currentState.jvmTotalMemory = Runtime.getRuntime().totalMemory();
		currentState.jvmUsedMemory = currentState.jvmTotalMemory
				- currentState.jvmFreeMemory;
		currentState.jvmMaxMemory = Runtime.getRuntime().maxMemory();
		currentState.jvmRealFreeMemory = currentState.jvmMaxMemory
				- currentState.jvmUsedMemory;
		currentState.jvmCalc = new RestServerDiagnosticsState.CalculatedJvm();
		currentState.jvmCalc.jvmFreeMemoryMB = ByteUnit.BYTES
				.toMBytes(currentState.jvmFreeMemory);
		currentState.jvmCalc.jvmTotalMemoryMB = ByteUnit.BYTES
				.toMBytes(currentState.jvmTotalMemory);
		currentState.jvmCalc.jvmUsedMemoryMB = ByteUnit.BYTES
				.toMBytes(currentState.jvmUsedMemory);
		currentState.jvmCalc.jvmMaxMemoryMB = ByteUnit.BYTES
				.toMBytes(currentState.jvmMaxMemory);
		currentState.jvmCalc.jvmRealFreeMemoryMB = ByteUnit.BYTES
				.toMBytes(currentState.jvmRealFreeMemory);
		currentState.jvmCalc.jvmRealMemoryUsedPercent = currentState.jvmUsedMemory
				/ (double) currentState.jvmMaxMemory * 100d;
		currentState.jvmAvailableProcessors = Runtime.getRuntime()
				.availableProcessors();

		Map<Thread, StackTraceElement[]> allThreadStacks = Thread
				.getAllStackTraces();
		currentState.jvmThreadCount = allThreadStacks.size();
		currentState.threadStackTraces = new HashMap<String, List<String>>();
		// Each thread gets a list whose first entry is a status line, followed by one line per
		// stack frame, keyed as id--name so threads sharing a name stay apart.
		for (Thread thread : allThreadStacks.keySet()) {
			StackTraceElement[] elements = allThreadStacks.get(thread);
			List<String> stackLevels = new ArrayList<String>(elements.length);

			stackLevels.add(String.format(
					"state: %s, priority: %s, alive: %s, daemon: %s, interrupted: %s",
					thread.getState(), thread.getPriority(), thread.isAlive(),
					thread.isDaemon(), thread.isInterrupted()));
			for (StackTraceElement element : elements) {
				stackLevels.add(element.toString());
			}

			currentState.threadStackTraces.put(
					thread.getId() + "--" + thread.getName(), stackLevels);
		}
		// Stamps both the response copy and the stored state with the same time.
		currentState.lastUpdateMicros = this.state.lastUpdateMicros = RestHelper
				.getNowMicrosUtc();
		completion.completed(null);
	}

	/**
	 * Completes the caller only after all three parts report completion; the count of 3 must match
	 * the number of calls below.
	 */
	private void getAll(final RestServerDiagnosticsState currentState,
			final RestRequestCompletion completion) {
		RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(
				3) {

			@Override
			protected void completedAll() {
				completion.completed(null);
			}
		};

		getRuntimeInfo(currentState, multiCompletion);
		getLogInformation(currentState, multiCompletion);
		getTraceInfo(currentState, multiCompletion);
	}

	private void getLogInformation(final RestServerDiagnosticsState currentState,
			final RestRequestCompletion completion) {
		// Runs off the request thread through scheduleTask, and the completion is called only at
		// the end of run, so the response waits for the file reads.
		Runnable task = new Runnable() {
			public void run() {
				// Carried across files, so an ignore section started in an older file still covers
				// entries in newer ones.
				int unmatchedIgnores = 0;
				// Reads from the highest index down to 0.
				for (int i = RESTJAVAD_LOG_FILES; i >= 0; i--) {
					try {
						String logPath = String.format(RESTJAVAD_LOG_FILE_PATH_FORMAT, i);
						File logFile = new File(logPath);
						if (logFile.exists()) {
							List<String> lines = Files.readAllLines(logFile.toPath(),Charset.defaultCharset());
							String log = new String();
							String previousLog = new String();
							for (String line : lines) {
								// A line starting with a bracket begins a new entry, so the entry
								// built so far is classified now; other lines are continuations
								// appended to the current entry with a newline.
								if (line.startsWith("[")) {
									previousLog = log;
									log = line;
									unmatchedIgnores = updateLogsAndIgnoreCount(currentState, previousLog, unmatchedIgnores);
								} else {
									log = log + line + "\n";
								}
							}
							// Classifies the last entry of the file, which no following bracket
							// line would flush.
							unmatchedIgnores = updateLogsAndIgnoreCount(currentState, log, unmatchedIgnores);
						}
					} catch (FileNotFoundException fnfe) {
						// Stops reading the remaining files; other IOExceptions skip only the
						// current file.
						break;
					} catch (IOException ie) {
					} catch (Throwable e) {

						getLogger().warning(RestHelper.throwableStackToString(e));
					}

				}
				completion.completed(null);
			}

		};
		scheduleTask(task, 0 , 1);

	}

	/**
	 * Start markers raise the count, stop markers lower it but not below zero, and entries are
	 * kept only at zero. Example: start, start, stop leaves the count at 1, so the entries that
	 * follow are still skipped. Marker entries are never classified.
	 */
	private int updateLogsAndIgnoreCount(final RestServerDiagnosticsState currentState, final String logMessage,
			int ignoreCount) {
		if (logMessage.endsWith(SIGNAL_START_IGNORE_LOGS)) {
			return ignoreCount+1;
		} else if (logMessage.endsWith(SIGNAL_STOP_IGNORE_LOGS)) {
			return Math.max(ignoreCount-1, 0);
		} else if (ignoreCount == 0) {
			updateStateLogLists(currentState, logMessage);
		}
		return ignoreCount;
	}

	/**
	 * Checks run in order severe, warning, exception, so an entry holding both [W] and Exception
	 * lands only in warningLogs.
	 */
	private void updateStateLogLists(final RestServerDiagnosticsState currentState, final String log) {
		if (log == null) {
			return;
		}
		if (log.contains(SEVERE_LEVEL_LOG) || log.contains(SEVERE_LEVEL_LOG_ABBREVIATION)) {
			currentState.severeLogs.add(log);
		} else if (log.contains(WARNING_LEVEL_LOG) || log.contains(WARNING_LEVEL_LOG_ABBREVIATION)) {
			currentState.warningLogs.add(log);
		} else if (log.contains(EXCEPTION_LOG)) {
			currentState.exceptionLogs.add(log);
		}
	}

	@Override
	protected void onGet(final RestOperation request) {
		// Works on a clone so host parameters and results filled for this reply are not written
		// into the stored settings.
		final RestServerDiagnosticsState currentState = (RestServerDiagnosticsState) RestHelper.clone(
				this.state, RestServerDiagnosticsState.class);
		currentState.operationTracingLevel = RestHelper
				.getOperationTracingLevel().toString();
		currentState.hostParameters.port = getServer().getPort();
		currentState.hostParameters.isProductionInstance = WellKnownPorts.isTmosPlatform();
		currentState.hostParameters.storageDirectory = WellKnownPorts.getStorageDirectory();
		currentState.hostParameters.configIndexDirectory = WellKnownPorts.getConfigIndexDirectory();
		currentState.hostParameters.sandboxId = WellKnownPorts.getSandboxId();
		// Cleared so only the traces handler puts traces into the reply; it assigns the live map
		// back.
		currentState.traces.clear();
		RestRequestCompletion completion = new RestRequestCompletion() {

			@Override
			public void failed(Exception ex, RestOperation operation) {
				request.fail(ex);
			}

			@Override
			public void completed(RestOperation operation) {
				request.setBody(currentState);
				request.complete();
			}
		};
		// Chooses the part by suffix; the base path, or any other path, returns all parts.
		String path = RestHelper.normalizeUriPath(request.getUri().getPath());
		if (path.endsWith(LOGS_URI_SUFFIX)) {
			getLogInformation(currentState, completion);
		} else if (path.endsWith(RUNTIME_URI_SUFFIX)) {
			getRuntimeInfo(currentState, completion);
		} else if (path.endsWith(TRACES_URI_SUFFIX)) {
			getTraceInfo(currentState, completion);
		} else {
			getAll(currentState, completion);
		}
	}

	@Override
	protected void onPut(RestOperation put) {
		// A body of exactly {} resets all traces and their counts; any other body updates
		// settings.
		if ("{}".equals(put.getBodyAsString())) {
			this.state.traces.clear();
			this.state.traceCounts.clear();
		} else {
			RestServerDiagnosticsState body = put
					.getTypedBody(RestServerDiagnosticsState.class);
			updateStateFromBody(body);
		}
		completePut(put, this.state, this.state);
	}

	@Override
	protected void onPatch(RestOperation patch) {
		RestServerShutdownRequest shutdownReq = patch.getTypedBody(RestServerShutdownRequest.class);
		// Any non-null flag, true or false, takes the shutdown path, and the patch is completed
		// before the host shutdown call.
		if (shutdownReq.isRestartRequest != null){
			getLogger().infoFmt("Received restart patch from referer:%s", patch.getReferer());
			completePatch(patch,shutdownReq,this.state);
			RestWorkerHost.shutdown(shutdownReq.isRestartRequest);
		}
		else{
			RestServerDiagnosticsState body = patch
					.getTypedBody(RestServerDiagnosticsState.class);
			updateStateFromBody(body);
			completePatch(patch, body, this.state);
		}
	}

	/**
	 * Applies only the fields present in the body. Level.parse throws on an unknown level name,
	 * leaving later fields unapplied while earlier ones stay changed.
	 */
	private void updateStateFromBody(RestServerDiagnosticsState body) {
		if (body.traceLimitPerWorker != null) {
			// Floors the limit at 1, so 0 or -5 becomes 1.
			this.state.traceLimitPerWorker = Math.max(1L, body.traceLimitPerWorker);
		}

		if (this.state.traceLimitPerWorker == null) {
			this.state.traceLimitPerWorker = RestServerDiagnosticsState.DEFAULT_TRACE_LIMIT_PER_WORKER;
		}

		if (body.uriPathBlackList != null) {
			if (this.state.uriPathBlackList == null || body.uriPathBlackList.size() == 0 )
				this.state.uriPathBlackList = body.uriPathBlackList;
			this.state.uriPathBlackList.addAll(body.uriPathBlackList);
		}

		if (body.uriPathWhiteList != null) {
			if (this.state.uriPathWhiteList == null || body.uriPathWhiteList.size() == 0 )
			this.state.uriPathWhiteList = body.uriPathWhiteList;
			this.state.uriPathWhiteList.addAll(body.uriPathWhiteList);
		}

		if (body.frameworkLogLevel != null) {
			Level newLevel = Level.parse(body.frameworkLogLevel);
			this.state.frameworkLogLevel = body.frameworkLogLevel;
			Logger.getLogger(RestServer.class.getName()).setLevel(newLevel);
			Logger.getLogger(RestClientConnectionManager.class.getName())
					.setLevel(newLevel);
			Logger.getLogger(RestRequestSender.class.getName()).setLevel(
					newLevel);
			Logger.getLogger(RestRequestReceiver.class.getName()).setLevel(
					newLevel);
		}
		if (body.workerLogLevel != null) {
			Level newLevel = Level.parse(body.workerLogLevel);
			this.state.workerLogLevel = body.workerLogLevel;
			Logger.getLogger(RestWorker.class.getName()).setLevel(newLevel);
		}

		// OFF removes the tracing handler; levels FINE or finer add it; levels between those
		// change the tracing level but leave the handler as it was.
		if (body.operationTracingLevel != null) {
			Level newLevel = Level.parse(body.operationTracingLevel);
			this.state.operationTracingLevel = body.operationTracingLevel;
			RestHelper.setOperationTracingLevel(newLevel);
			if (newLevel.equals(Level.OFF)) {
				RestRequestSender.getTraceManager().removeTracingHandler(
						this.tracingNotification);
				RestRequestReceiver.getTraceManager().removeTracingHandler(
						this.tracingNotification);
			} else {
				if (newLevel.intValue() <= Level.FINE.intValue()) {
					RestRequestSender.getTraceManager().addTracingHandler(
							this.tracingNotification);
					RestRequestReceiver.getTraceManager().addTracingHandler(
							this.tracingNotification);
				}
			}
		}
	}

	private static String EXTERNAL_PREFIX_WITH_SEPERATOR = "/mgmt";
	/**
	 * Records an outgoing or incoming request, before its response, as a trace under its full URI
	 * string, after the exclusion and filter checks.
	 */
	private void addRequestTrace(RestOperation op) {
		if (op.isResponse()) {
			getLogger().warning(
					"Unexpected operation traced in response mode");
			return;
		}

		URI u = op.getUri();
		// Excludes requests to this server's own port, or port 0, on a local host whose path
		// starts with /mgmt.
		if ((u.getPort() == this.getServer().getPort()
				|| u.getPort() == 0)
				&& RestHelper.isLocalHost(u.getHost())
				&& u.getPath().startsWith(EXTERNAL_PREFIX_WITH_SEPERATOR)) {
			// operations to the local server port under the external prefix
			// are not traced
			return;
		}

		if ((this.state.uriPathBlackList != null)) {
			if (this.state.uriPathBlackList.contains(u.getPath())) {
				// exact match on black list, ignore
				return;
			}
			for (String blackListEntry : this.state.uriPathBlackList) {
				if (checkIfWildCardMatch(u, blackListEntry)) {
					return; // match found, ignore the operation.
				}
			}
		}

		// When a white list is defined, the path must match an entry exactly or by wildcard, or
		// the operation is not traced.
		if (this.state.uriPathWhiteList != null) {
			boolean foundMatch = false;
			if (!this.state.uriPathWhiteList.contains(u.getPath())) {
				whiteListSearch:
				for (String listEntry : this.state.uriPathWhiteList) {
					 if (checkIfWildCardMatch(u,listEntry)) {
						foundMatch = true;
						break whiteListSearch;
					}
				}
			}
			else {
				foundMatch = true;
			}
			// uriPathWhiteList has been defined and no contain match , return , we don't need to trace this operation
			if (!foundMatch) {
				return;
			}
		}


		// trace the operation in a concurrent set per URI, dropping the first
		// entry once the limit is reached
		final RestOperationTrace trace = RestOperationTrace.create(op);
		String key = op.getUri().toString();
		// Double-checked creation: a second lookup under the map lock keeps two threads from each
		// putting a new set for the same key.
		ConcurrentSkipListSet<RestOperationTrace> opsPerWorker = (ConcurrentSkipListSet<RestOperationTrace>) this.state.traces.get(key);;
		if (opsPerWorker == null) {
			synchronized (this.state.traces) {
				opsPerWorker = (ConcurrentSkipListSet<RestOperationTrace>) this.state.traces.get(key);
				if (opsPerWorker == null) {
					opsPerWorker = new ConcurrentSkipListSet<RestOperationTrace>();
					this.state.traces.put(key,opsPerWorker);
				}
			}
		}
		AtomicLong traceCountForWorker = this.state.traceCounts.get(key);
		if (traceCountForWorker == null) {
			synchronized (this.state.traceCounts) {
				traceCountForWorker = this.state.traceCounts.get(key);
				if (traceCountForWorker == null) {
					traceCountForWorker = new AtomicLong();
					this.state.traceCounts.put(key, traceCountForWorker);
				}
			}
		}
		Long traceLimit = this.state.traceLimitPerWorker;
		// At the limit the first element in the set's ordering is dropped before adding. Example:
		// limit 1000 and count 1000 gives 1001 > 1000, so one trace is removed, the count goes to
		// 999 and then back to 1000.
		if ((traceCountForWorker.get() + 1) > (traceLimit == null ? RestServerDiagnosticsState.DEFAULT_TRACE_LIMIT_PER_WORKER : traceLimit) ) {
			traceCountForWorker.decrementAndGet();
			opsPerWorker.remove(opsPerWorker.first());
		}
		traceCountForWorker.incrementAndGet();
		opsPerWorker.add(trace);

		// Nested completion fills in the response fields when the operation finishes; the id check
		// skips callbacks carrying a different operation.
		op.nestCompletion(new RestRequestCompletion() {

			@Override
			public void completed(RestOperation operation) {
				if (operation.getId() != trace.id) {
					// this callback is for another operation that is not
					// traced, don't update the trace.
					return;
				}
				updateTraceWithResponse(trace, operation, null);
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				if (operation.getId() != trace.id) {
					// this callback is for another operation that is not
					// traced, don't update the trace.
					return;
				}
				updateTraceWithResponse(trace, operation, ex);
			}

		});

	}



	/**
	 * Only entries that start or end with RestOperation.WILDCARD can match; the wildcard is
	 * stripped from either end and the rest is searched for anywhere in the full URI string,
	 * scheme and host included. An entry with no wildcard always returns false here.
	 */
	public static boolean checkIfWildCardMatch(URI u, String uriPatchListEntry) {
		if (uriPatchListEntry.startsWith(RestOperation.WILDCARD)
				|| uriPatchListEntry.endsWith(RestOperation.WILDCARD)) {
			if (uriPatchListEntry.startsWith(RestOperation.WILDCARD)) {
				uriPatchListEntry = uriPatchListEntry.substring(RestOperation.WILDCARD.length());
			}
			if (uriPatchListEntry.endsWith(RestOperation.WILDCARD)) {
				uriPatchListEntry = uriPatchListEntry.substring(0, uriPatchListEntry.length()-RestOperation.WILDCARD.length());
			}

			// wild card match, check if the uri contains the entry.
			if (u.toString().contains(uriPatchListEntry)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds status, completion time and any generation parameter to the trace; headers are kept at
	 * FINER or finer and the body only at FINEST. Long.parseLong throws on a generation value that
	 * is not a number.
	 */
	protected void updateTraceWithResponse(RestOperationTrace trace,
			RestOperation operation, Exception ex) {
		trace.httpStatus = operation.getStatusCode();
		trace.completedMicrosUtc = RestHelper.getNowMicrosUtc();
		String genString = operation.getParameter("generation");
		if (genString != null) {
			trace.responseGeneration = Long.parseLong(genString);
		}

		if (RestHelper.getOperationTracingLevel().intValue() <= Level.FINER
				.intValue()) {
			trace.responseHeaders = operation
					.getResponseHeadersTrace();
		}

		if (RestHelper.getOperationTracingLevel().intValue() <= Level.FINEST
				.intValue()) {
			trace.responseBody = operation
					.getBodyAsString();
		}

		// Completes or fails the operation after recording, so the completion chain the trace was
		// nested into goes on.
		if (ex != null) {
			operation.fail(ex);
		} else {
			operation.complete();
		}
	}
}
