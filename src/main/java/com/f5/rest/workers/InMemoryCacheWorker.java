/*
 * Caches the JSON bodies of remote REST resources in memory, keyed by host, then authenticated
 * user, then reference URI, and serves them on GET at paths of the form
 * /mgmt/shared/cache/<host>/<port>/<path>. POST at the root registers an item and its refresh
 * interval. PATCH on an item path writes a new value, PATCH at the root tunes the thresholds, and
 * DELETE removes an item. A repeating timer runs a chain of steps that share one ProcessingState:
 * find due or idle items, batch-fetch due items per host and user through a shared/inflate
 * endpoint, trim values when the total size grows too large, then reschedule. Every value written
 * by the timer or by inline fetches goes back through a PATCH to this worker itself, so size and
 * timestamp bookkeeping lives only in onPatch. Saved state is a copy with all values and
 * timestamps stripped.
 */
package com.f5.rest.workers;

import com.f5.rest.common.ByteUnit;
import com.f5.rest.common.IpHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerUriNotFoundException;
import com.f5.rest.common.WellKnownPorts;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory cache will book keep items for updates.  It will also groom out items when memory reaches a high
 * threshold.
 * It keeps items and items meta data in memory so that decisions can be made without having to incur object access
 * thrash.
 * It also makes doubly (at least) sure that Usernames do not cross polinate.
 */
public class InMemoryCacheWorker extends RestWorker {
	/**
	 * Relative path this worker registers under; cachePathToUri only accepts public paths starting
	 * under it and matching cachePathExpressionPattern.
	 */
	public static final String WORKER_URI_PATH = "shared/cache";
	/**
	 * Query parameter read by onQuery: a maximum value age in microseconds, beyond which the
	 * cached value is refetched inline instead of returned.
	 */
	public static final String FORCE_UPDATE_MICROS = "force-update-micros";
	/**
	 * Multiplier on an item's refresh interval: a value not accessed for this many intervals is
	 * dropped in findItemsToUpdate, e.g. 10 × 5000 ms means 50 s without access. It is halved
	 * while the total size is above the high mark.
	 */
	private static final int DEFAULT_SKIP_POLLING_ON_NO_ACCESS_N_TIMES = 10;  // how many times to skip polling for services that are not accessed.
	/**
	 * In findItemsToUpdate an item is due once now plus twice epsilon reaches last update plus
	 * interval plus epsilon, i.e. up to one epsilon early. With a 5 s interval and this 1 s
	 * epsilon, an item updated at T is due from T + 4 s, so nearby due times merge into one pass.
	 */
	private static final long DEFAULT_POLLING_EPISON_MICROS = TimeUnit.SECONDS.toMicros(1); // by default, an epsilon
																						  // of 1 second is used to
																						  // coalesce intervals.  That
																						  // way, small differences do
																						  // not matter.
	private static final long DEFAULT_HIGH_MARK_GROOM_IN_KB = ByteUnit.MEGABYTES.toKBytes(200); // default to 200m to groom
    /**
     * groomCache starts whenever total value bytes exceed this low mark and trims back to it; the
     * high mark only halves the no-access skip count. patchToCollection requires low to stay below
     * high.
     */
    private static final long DEFAULT_LOW_MARK_GROOM_IN_KB = ByteUnit.MEGABYTES.toKBytes(150);     // default to 150m target memory
    /**
     * Smallest refresh interval onPost accepts, and the delay before the first polling run after
     * start.
     */
    private static final int MINIMUM_POLLING_INTERVAL_MS = 100;

	/**
	 * Pending polling task; setupNextTaskTime replaces it when an earlier run is wanted, and
	 * setupNextPollingInterval cancels and clears it at the end of each pass.
	 */
	private TimerTask		fetchDataTask  = null;
	/**
	 * Set once when the worker is constructed; setupNextTaskTime compares each requested run time
	 * against it to decide whether an existing task is replaced.
	 */
	private final long		fetchNextMicros = RestHelper.getNowMicrosUtc();
	/**
	 * Live cache: nested maps host → user → reference URI string → item, plus thresholds, a
	 * generation counter and the running total of value bytes. onStartCompleted replaces the whole
	 * object when a saved state loads.
	 */
	private InMemoryCacheCollectionState cachedState = new InMemoryCacheCollectionState();
	/**
	 * Full paths built from HELPER_URI_SUFFIXES under this worker's path; onQuery fails any
	 * request whose path ends with one of them.
	 */
	private final List<String> helperWorkerPaths = new ArrayList<String>();

	/**
	 * Consecutive inflate failures to one host after which the counter resets and routine failure
	 * logging for that host is muted for SECONDS_TO_SQUASH_FAILURE_LOGGING.
	 */
	private static final long MAX_FAILED_ATTEMPTS = 3;
	private static final long SECONDS_TO_SQUASH_FAILURE_LOGGING = TimeUnit.MINUTES.toSeconds(3);
	/**
	 * Per-host failure record shared by every fetch completion for that host; a successful inflate
	 * resets both fields.
	 */
	private class FailedAttemptsToHost {
		public AtomicInteger failures = new AtomicInteger(0);
		/**
		 * UTC microsecond time before which ordinary failure messages for this host are not
		 * logged; zero means not muted.
		 */
		public long squashLoggingTillTimeMicrosUTC;
	}
	/**
	 * Keyed by the host string from the update plan; entries are added with putIfAbsent and not
	 * removed in this class.
	 */
	private final ConcurrentHashMap<String, FailedAttemptsToHost> failureAttemptsByHost = new ConcurrentHashMap<String, FailedAttemptsToHost>();


	/**
	 * Start up Worker
	 *     Request the saved state.
	 *     Continue when state is found.
	 */
	@Override
	public void onStart(RestServer server) throws Exception {
		// Defaults go into cachedState before completeStart; they stay in effect unless
		// onStartCompleted receives a saved state, which replaces the whole object including
		// thresholds.
		cachedState.kind = makeKind(getUri().getPath(),cachedState);
		cachedState.selfLink = getSelfLink();
		cachedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
		cachedState.skipPollingOnNoAccessNTimes = DEFAULT_SKIP_POLLING_ON_NO_ACCESS_N_TIMES;
		cachedState.highMarkGroomInKb = DEFAULT_HIGH_MARK_GROOM_IN_KB;
		cachedState.lowMarkGroomInKb = DEFAULT_LOW_MARK_GROOM_IN_KB;
		cachedState.epsilonMicros = DEFAULT_POLLING_EPISON_MICROS;
		super.setSynchronized(true);
		super.setPublic(true);
		super.setPassThrough(true);
		super.setIndexed(false);  // we are not going to save this state
		super.setPersisted(false); // we are not going to save this state
		super.setMaxPendingOperations(1000);  // 1k requests max pending.
		// Helper paths are built before start completes so onQuery can reject them from the first
		// request.
		for (String suffix : HELPER_URI_SUFFIXES) {
			helperWorkerPaths.add(RestHelper.buildUriPath(getUri().getPath(),suffix));
		}
		// No dependency URIs are passed; start resumes in onStartCompleted with whatever state
		// loaded.
		completeStart(InMemoryCacheCollectionState.class, (URI[]) null);
	}



	@Override
	protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
		// state is null when nothing was saved; the defaults set in onStart then remain.
		InMemoryCacheCollectionState loadedState = (InMemoryCacheCollectionState)state;
		if (null != loadedState) {
			cachedState = loadedState;
		}
		// The base start runs only once state is in place, then the first polling run is scheduled
		// MINIMUM_POLLING_INTERVAL_MS out.
		super.onStart(getServer());
		// kick off timer.
		setupNextTaskTime(MINIMUM_POLLING_INTERVAL_MS);
	}
	/**
	 * Saves the stripped metadata, then finishes shutdown through onShutdownCompleted whether or
	 * not the save succeeded, so a failed save never holds shutdown open.
	 */
	@Override
	public void onShutdown() {
		/**
		 * save metadata state
		 */
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation response) {
				onShutdownCompleted();
			}
			@Override
			public void failed(Exception ex, RestOperation response) {
				// there is nothing we can do to save state at shutdown.
				onShutdownCompleted();
				return;
			}};
		saveMetaDataCacheState(completion);
	}
	/**
	 * The only place the base shutdown runs; reached solely from the save completion in
	 * onShutdown.
	 */
	private void onShutdownCompleted() {
		super.onShutdown();
	}


	// from request URI we can infer and extract the hostname, port, and reference URI that was requested to be retrieved.
	private static Pattern cachePathExpressionPattern = Pattern.compile("^/mgmt/shared/cache/([0-9A-Za-z:.]+)/([0-9]+)/(.+)$");
	/**
	 * Compared against Matcher.groupCount, which for this pattern is always 3 once it matches.
	 */
	private static int cachePathExpressionPatternGroupCount = 3;
	/**
	 * Parsed form of a cache path; cacheUri.toString() is the key items are stored and looked up
	 * under in the per-user map.
	 */
	private class CachePathParts {
		public String host;
		public int port;
		public String path;
		public URI cacheUri;
	}
	public int getSkipPollingOnNoAccessNTimes() {
		return cachedState.skipPollingOnNoAccessNTimes;
	}
	/**
	 * Byte length in the platform default charset; null and empty both give 0, so absent values
	 * add nothing to size totals or groom scores.
	 */
	private static long sizeInBytes(String str)  {
		if (null != str && !str.isEmpty()) {
			return (long)str.getBytes().length;
		}
		return 0;
	}
	/**
	 * transform a cache path to a URI request to execute to get the data of interest from a remote cache.
	 * cachePath will be of the form:
	 *      /mgmt/shared/cache/<host>/<port>/<Reverence Url as Path>
	 *      
	 * The returned CachePathParts data structure is returned with the host/port/and internal cacheUri found.
	 */
	private CachePathParts cachePathToUri(String cachePath) throws Exception {
		// Rejects any path not under this worker's public path before matching; the pattern must
		// then match the whole path.
		if (!cachePath.startsWith(RestHelper.makePublicUri(this.getUri()).getPath())) {
			throw new RestWorkerUriNotFoundException("Cloud not parse: '" + cachePath + "' to known URI in cache.");
		}
		Matcher matcher = cachePathExpressionPattern.matcher(cachePath);
		if (matcher.matches() && matcher.groupCount() == cachePathExpressionPatternGroupCount) {
			CachePathParts cachePathParts = new CachePathParts();
			cachePathParts.host = matcher.group(1);
			// The pattern admits digits only, but a value beyond int range makes parseInt throw
			// NumberFormatException, which every caller catches with the not-found case.
			cachePathParts.port = Integer.parseInt(matcher.group(2));
			cachePathParts.path = matcher.group(3);
			// The default HTTPS port gives an https URI; any other port gives http, e.g. port 8080
			// builds an http URI on 8080 with the same host and path.
			if (cachePathParts.port == WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER) {
				cachePathParts.cacheUri = RestHelper.buildUri("https", cachePathParts.host, WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER, cachePathParts.path);
			} else {
				cachePathParts.cacheUri = RestHelper.buildUri("http", cachePathParts.host, cachePathParts.port, cachePathParts.path);
			}
			return cachePathParts;
		}
		throw new RestWorkerUriNotFoundException("Cloud not parse: '" + cachePath + "' to known URI in cache.");
	}

	/**
	 * reset the timer for the monitoring task.  If it has not been setup (null), or it will be resetup for a time before
	 * the currently set task time, then create it or reset it.  new value for reset time relative to current time.
	 */
	private void setupNextTaskTime(final long pollInMilliSeconds) {
		// Locks the worker so callers such as onPost and the end of a polling pass do not both
		// replace the task at once.
		synchronized(this) {

			// Absolute requested run time, e.g. 5000 ms from now is now + 5,000,000 µs.
			long currentFetchNextMicros = TimeUnit.MILLISECONDS.toMicros(pollInMilliSeconds) + RestHelper.getNowMicrosUtc();
			// A task is created when none exists, or when the stored next time is later than the
			// requested one; otherwise the existing schedule stands.
			if (null == fetchDataTask
					|| fetchNextMicros > currentFetchNextMicros) {
				if (null != fetchDataTask) {
					// The old task is cancelled before scheduling its replacement so it does not
					// fire alongside the new one.
					fetchDataTask.cancel();
					fetchDataTask = null;
				}
				Runnable task = new Runnable() {
					@Override
					public void run() {
						// Each run starts a fresh plan at FIND_ITEMS_TO_UPDATE; nothing carries
						// over between runs except cachedState.
						ProcessingState processingState = new ProcessingState();
						processStep(processingState);
					}
				
				};
				fetchDataTask = scheduleTask(task, true, (int)pollInMilliSeconds, 0, 1);
			}
		}
	}

	@Override
	public void onGet(RestOperation request) {
		/**
		 * GET is actually a query since clients have quite limited abilities to craft posts... of pure tunneling.
		 */
		onQuery(request);
	}

	@Override
	public void onQuery(RestOperation request) {
		/**
		 * if the URI is any of the Helper subpaths, then we should fail right now.
		 */
        for (String path : helperWorkerPaths) {
            // A request to a helper path reaching this worker is failed at once rather than
            // treated as a cache lookup.
            if (request.getUri().getPath().endsWith(path)) {
            	request.fail(new IllegalArgumentException("Cache worker must not be fully started, getting request for helper worker URI:" + request.getUri().getPath()));
            	return;
            }
        }
		// Every lookup below is scoped to the authenticated user, so one user's entries are never
		// returned to another.
		String user = request.getAuthUser();
		if (null == user || user.isEmpty()) {
			throw new IllegalArgumentException("No user detected for request to URI:" + request.getUri().toString());
		}

		// is this from the cache control? maybe because someone is asking for the root.
		if (request.getUri().getPath().equals(this.getUri().getPath())) {
			// only allow the 'admin' user this view - because caches can be user specific, and life cycles can be user specific
			if (user.equals("admin")) {
				request.setBody(cachedState);
			} else {
				request.setBody("{}");
			}
			request.complete();
			return;
		}

		// from request URI we can infer and extract the hostname, port, and reference URI that was requested to be retrieved.
		CachePathParts cachePathParts = null;
		try {
			// Converted to public form so it compares with the public worker path that
			// cachePathToUri checks.
			cachePathParts =  cachePathToUri(RestHelper.makePublicUri(request.getUri()).getPath());
		} catch (Exception e) {
			request.fail(e);
			return;
		}

		/**
		 * look for results.
		 */
		InMemoryCacheCollectionState.CacheByUser cacheByUser = cachedState.cacheByHost.get(cachePathParts.host);
		if (null == cacheByUser) {
			request.fail(new RestWorkerUriNotFoundException("Host not cached:" + cachePathParts.host));
			return;
		}

		Map<String, InMemoryCacheItem> cacheByUri = cacheByUser.get(user);
		if (null == cacheByUri) {
			request.fail(new RestWorkerUriNotFoundException("No Uris cached for User:" + user));
			return;
		}

		// Key is the URI rebuilt from the path, the same form onPost stores under after parsing
		// the item's self link.
		InMemoryCacheItem cacheItem = cacheByUri.get(cachePathParts.cacheUri.toString());
		if (null == cacheItem) {
			request.fail(new RestWorkerUriNotFoundException("Item not cached:" + cachePathParts.cacheUri.toString()));
			return;
		}
		// -1 means no age limit, so any present value is returned.
		long forceUpdateAgeMicros = -1;
		if (null != request.getParameter(FORCE_UPDATE_MICROS)) {
		  String updateAgeMicrosString = request.getParameter(FORCE_UPDATE_MICROS);
			// A non-numeric value makes parseLong throw NumberFormatException out of onQuery.
			forceUpdateAgeMicros = Long.parseLong(updateAgeMicrosString);
		}
		/**
		 * if the value we have is fresh enough OR we do not have a reference value due to an idle expired, then answer
		 * otherwise load inline via an inflate, reply to requestor, and cache the payload.
		 */
		if (null != cacheItem.referenceValue) {
			// The cached value is returned when no age limit is given or it is no older than the
			// limit; with a limit of 2,000,000 and a value updated 3 s ago, the inline fetch runs
			// instead. A null value always falls through to the inline fetch.
			if (forceUpdateAgeMicros < 0
					|| null == cacheItem.referenceValue  // if there is no remote reference value, then execute inflate regardless of forceUpdate.
					|| (RestHelper.getNowMicrosUtc() - cacheItem.lastUpdateMicros) <= forceUpdateAgeMicros) {
				// update our cached item's last access.
				cacheItem.lastAccessMicros = RestHelper.getNowMicrosUtc();
				request.setBody(cacheItem.referenceValue);
				request.complete();
				return;
			}
		}

		// we need to execute a get on the remote API now.
		getReferenceValueInLine(request, cachePathParts.host, user, cacheItem);
	}


	/**
	 * Fetches the reference URI directly as the requesting user, answers the waiting request with
	 * that body, then stores it by patching this worker. The reply goes first so the client does
	 * not wait for the cache write.
	 */
	private void getReferenceValueInLine(final RestOperation originalRequest, final String host, final String user, final InMemoryCacheItem cacheItem) {
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation response) {
				if (null != response.getBodyAsString()) {
					// update our cached item's last access.
					cacheItem.lastAccessMicros = RestHelper.getNowMicrosUtc();
					cacheItem.lastUpdateMicros = RestHelper.getNowMicrosUtc();
				}
				// A null body is passed to the client as is and nothing is cached.
				originalRequest.setBody(response.getBodyAsString());
				originalRequest.complete();
				if (null != response.getBodyAsString()) {
					patchToItem(host, user, cacheItem.reference.link, response.getBodyAsString());
				}
			}

			@Override
			public void failed(Exception ex, RestOperation response) {
				// Logged only at fine level; the waiting request fails with the same exception.
				getLogger().fineFmt("Inline GET failed for %s.  Threw: %s", response.getUri(), RestHelper.throwableStackToString(ex));
				originalRequest.fail(ex);
			}};

			// Authenticated as the requesting user with an empty password, against the item's
			// stored reference link.
			RestOperation op = RestOperation.createIdentified()
					.setCompletion(completion)
					.setUri(cacheItem.reference.link)
					.setBasicAuthorization(user, "");
			
			// if the requested cache item is a local address, and is self, the use the internal address.
			if ("admin".equals(user)
					&& RestHelper.isLocalHost(host, WellKnownPorts.getPublicHttpsPort())) {
				// For the admin user on this machine the request goes to this server's own port,
				// but only when a worker is registered at that local URI; otherwise the public
				// link stays.
				URI localUri = RestHelper.makeLocalUri(cacheItem.reference.link, getServer().getPort());
				// if the local worker is not registered on this instance, use regular URI.
				if (RestServer.checkIsWorkerRegistered(localUri)) {
					op.setUri(localUri);
				}
			}
			sendGet(op);

	}
	/**
	 * Registers an item for caching; the body's reference link names the remote resource and its
	 * refresh interval sets polling.
	 */
	@Override
	public void onPost(RestOperation request) {
		/**
		 * only accept POST on root path of Cache controller, by name
		 */
		if (!request.getUri().getPath().equals(this.getUri().getPath())) {
			// Registration is accepted only at the collection root; item paths are for GET, PATCH
			// and DELETE.
			throw new  IllegalArgumentException("POST only accepted on root path: " + this.getUri().getPath());
		}
		InMemoryCacheItem item = (InMemoryCacheItem) request.getBody(InMemoryCacheItem.class);
		if (null == item) {
			throw new IllegalArgumentException("Body must be a InMemoryCacheItem for onPost");
		}
		String user = request.getAuthUser();
		if (null == user || user.isEmpty()) {
			throw new IllegalArgumentException("No user detected");
		}
		// Intervals under 100 ms are rejected, which also bounds how often the timer can fire.
		if (item.refreshIntervalMilliSeconds < MINIMUM_POLLING_INTERVAL_MS) {
			throw new IllegalStateException("refreshIntervalMilliSeconds must be >= " + MINIMUM_POLLING_INTERVAL_MS);
		}
		if (null == item.reference || null == item.reference.link) {
			throw new IllegalStateException("reference may not be null");
		}

		// self link to item is a local native URI.
		String cachePath = RestHelper.buildCacheUriPath(item.reference.link);
		// The self link is built from the reference link's cache path; parsing it below yields the
		// cacheUri key, so GET, PATCH and DELETE on the self link reach this entry.
		item.selfLink = RestHelper.makePublicUri(RestHelper.buildLocalUriSafe(this.getServer(), cachePath));
		item.kind = RestHelper.makeKind(this.getUri().getPath(), InMemoryCacheItem.class);
		item.lastAccessMicros = RestHelper.getNowMicrosUtc();

		// extract hostname/port/path
		CachePathParts cachePathParts = null;
		try {
			cachePathParts =  cachePathToUri(item.selfLink.getPath());
		} catch (Exception e) {
			request.fail(e);
			return;
		}

		// Unlike onQuery, missing host and user levels are created here.
		String host = IpHelper.makeCanonicalAddress(item.reference.link.getHost());
		InMemoryCacheCollectionState.CacheByUser cacheByUser = cachedState.cacheByHost.get(host);
		if (null == cacheByUser) {
			cacheByUser = new InMemoryCacheCollectionState.CacheByUser();
			cachedState.cacheByHost.put(host, cacheByUser);
		}

		InMemoryCacheCollectionState.CacheByUri cacheByUri = cacheByUser.get(user);
		if (null == cacheByUri) {
			cacheByUri = new InMemoryCacheCollectionState.CacheByUri();
			cacheByUser.put(user, cacheByUri);
		}
		InMemoryCacheItem cacheItem = cacheByUri.get(item.reference.link.toString());

		/**
		 * There is nothing to UPDATE strictly speaking.  All we can do is take a newer
		 * query frequency if one is supplied.
		 */
		boolean updateSavedState = false;
		// A new item stores the posted body itself, with selfLink, kind and lastAccessMicros set
		// above; a zero lastUpdateMicros makes it due on the next polling pass.
		if (null == cacheItem) {
			cachedState.generation++;
			cachedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
			// populate item with default values
			cacheItem = item;
			cacheByUri.put(cachePathParts.cacheUri.toString(), cacheItem);
			updateSavedState = true;
		}
		else if (cacheItem.refreshIntervalMilliSeconds > item.refreshIntervalMilliSeconds) {
			// An existing item only takes a shorter interval: stored 10000 with posted 5000
			// becomes 5000, while posted 20000 leaves 10000.
			cachedState.generation++;
			cachedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
			cacheItem.refreshIntervalMilliSeconds = item.refreshIntervalMilliSeconds;
			updateSavedState = true;
		}
		// Only a new item or a shorter interval triggers a save, which is sent before the reply.
		if (updateSavedState) {
			saveMetaDataCacheState();
		}

		// The reply carries the stored item, which for an existing entry may differ from the
		// posted body.
		request.setBody(cacheItem);
		request.complete();
		/**
		 * Now set the next polling time.
		 */
		setupNextTaskTime(cacheItem.refreshIntervalMilliSeconds);
	}

	/**
	 * The root path tunes the collection; item paths replace a cached value. Inline fetches,
	 * polling, idle drops and grooming all write values through this path.
	 */
	@Override
	public void onPatch(RestOperation request) {
		/**
		 * only interesting on path for Cache objects.
		 */
		if (request.getUri().getPath().equals(this.getUri().getPath())) {
			patchToCollection(request);
			return;
		}
		// Only referenceValue and refreshIntervalMilliSeconds of the body are read below.
		InMemoryCacheItem item = (InMemoryCacheItem) request.getBody(InMemoryCacheItem.class);
		if (null == item) {
			throw new IllegalArgumentException("Body must be a InMemoryCacheItem for onPatch");
		}

		String user = request.getAuthUser();
		if (null == user || user.isEmpty()) {
			throw new IllegalArgumentException("No user detected");
		}



		// extract hostname/port/path
		CachePathParts cachePathParts = null;
		try {
			cachePathParts =  cachePathToUri(RestHelper.makePublicUri(request.getUri()).getPath());
		} catch (Exception e) {
			request.fail(e);
			return;
		}

		InMemoryCacheCollectionState.CacheByUser cacheByUser = cachedState.cacheByHost.get(cachePathParts.host);
		if (null == cacheByUser) {
			cacheByUser = new InMemoryCacheCollectionState.CacheByUser();
			cachedState.cacheByHost.put(cachePathParts.host, cacheByUser);
		}

		InMemoryCacheCollectionState.CacheByUri cacheByUri = cacheByUser.get(user);
		if (null == cacheByUri) {
			cacheByUri = new InMemoryCacheCollectionState.CacheByUri();
			cacheByUser.put(user, cacheByUri);
		}
		InMemoryCacheItem cacheItem = cacheByUri.get(cachePathParts.cacheUri.toString());


		// PATCH to an unknown item completes without error; only the empty host and user levels
		// above may have been created.
		if (null == cacheItem) {
			request.complete();
			return;
		}

		cachedState.generation++;
		cachedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
		// replace values of interest.
		subtractFromTotalSize(cacheItem);
		// The old value's bytes are subtracted before the swap and the new value's added after,
		// e.g. replacing 2,000 bytes with 3,500 raises the total by 1,500.
		cacheItem.referenceValue = item.referenceValue;
		addToTotalSize(cacheItem);
		cacheItem.generation++;
		cacheItem.lastUpdateMicros = RestHelper.getNowMicrosUtc();
		// if the value is null, then we really want to make sure we do update the last access micros.
		if (cacheItem.referenceValue == null) {
			// Zero last access makes findItemsToUpdate skip the item, so a cleared value is not
			// refetched by polling until a GET fetches it inline again.
			cacheItem.lastAccessMicros = 0;
		}
		request.setBody(cacheItem);
		// update our state, asynchronously 
		if (cacheItem.refreshIntervalMilliSeconds != item.refreshIntervalMilliSeconds) {
			// Saved only when the body's interval differs from the stored one; the stored interval
			// itself is not changed here.
			saveMetaDataCacheState();
		}
		request.complete();
	}

	/**
	 * Each setting applies only when positive, so zero or negative leaves the current value. The
	 * two marks must come together with low below high: high 204800 and low 153600 KB are
	 * accepted, equal values fail.
	 */
	private void patchToCollection(RestOperation request) {
		InMemoryCacheCollectionState state = request.getTypedBody(InMemoryCacheCollectionState.class);
		boolean stateChanged = false;
		if (state.highMarkGroomInKb > 0 && state.lowMarkGroomInKb > 0) {
			// make sure that low is < high
			if (state.lowMarkGroomInKb >= state.highMarkGroomInKb) {
				request.fail(new IllegalArgumentException("highMarkGroomInKb must be > lowMarkGroomInKb"));
				return;
			}
			cachedState.highMarkGroomInKb = state.highMarkGroomInKb;
			stateChanged = true;

			cachedState.lowMarkGroomInKb = state.lowMarkGroomInKb;
			stateChanged = true;
		}
		if (state.skipPollingOnNoAccessNTimes > 0) {
			cachedState.skipPollingOnNoAccessNTimes = state.skipPollingOnNoAccessNTimes;
			stateChanged = true;
		}
		if (state.epsilonMicros > 0) {
			cachedState.epsilonMicros = state.epsilonMicros;
			stateChanged = true;
		}
		// The generation is bumped and state saved only when something applied; the reply has no
		// body.
		if (stateChanged) {
			cachedState.generation++;
			cachedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
			saveMetaDataCacheState();
		}
		request.complete();
	}

	/**
	 * Root-path deletes take the item from the body's reference link, other paths parse the cache
	 * path; the request is completed here in both cases and nothing is saved.
	 */
	@Override
	public void onDelete(RestOperation request) {
		String user = request.getAuthUser();
		if (null == user || user.isEmpty()) {
			throw new IllegalArgumentException("No username detected");
		}

		/**
		 * check for delete to collection root.
		 */
		if (request.getUri().getPath().equals(this.getUri().getPath())) {
			onDeleteFromCollectionUri(request, user);
		} else {
			onDeleteItem(request, user);
		}
		request.complete();

	}
	private void onDeleteFromCollectionUri(RestOperation request, String user) {
		InMemoryCacheItem item = (InMemoryCacheItem) request.getBody(InMemoryCacheItem.class);
		if (null == item) {
			throw new IllegalArgumentException("DELETE to collection requires body be an InMemoryCacheItem");
		}
		// The host key is canonicalized the same way onPost stores it, so a delete by reference
		// link reaches the same bucket.
		String host = IpHelper.makeCanonicalAddress(item.reference.link.getHost());
		deleteFromCache(host, user, item.reference.link.toString());
	}
	private void onDeleteItem(RestOperation request, String user) {
		// extract hostname/port/path
		CachePathParts cachePathParts = null;
		// Body cleared so the reply carries no content.
		request.setBody(null);
		try {
			cachePathParts =  cachePathToUri(RestHelper.makePublicUri(request.getUri()).getPath());
		} catch (Exception e) {
			request.fail(e);
			return;
		}
		deleteFromCache(cachePathParts.host, user, cachePathParts.cacheUri.toString());
	}
	/**
	 * Walks host → user → URI and returns unchanged if a level is missing. Emptied user and host
	 * maps are pruned so later passes skip them; the generation is bumped even when the URI was
	 * absent.
	 */
	private void deleteFromCache(String host, String user, String cacheUri) {

		InMemoryCacheCollectionState.CacheByUser cacheByUser = cachedState.cacheByHost.get(host);
		if (cacheByUser == null) {
			return;
		}

		InMemoryCacheCollectionState.CacheByUri cacheByUri = cacheByUser.get(user);
		if (cacheByUri == null) {
			return;
		}

		InMemoryCacheItem item = cacheByUri.remove(cacheUri);
		// remove returns null for an absent URI, which subtractFromTotalSize tolerates.
		subtractFromTotalSize(item);
		if (cacheByUri.isEmpty()) {
			cacheByUser.remove(user);
		}
		if (cacheByUser.isEmpty()) {
			cachedState.cacheByHost.remove(host);
		}
		cachedState.generation++;
		cachedState.lastUpdateMicros = RestHelper.getNowMicrosUtc();
		return;
	}
	/**
	 * Subtracts only when the item and its reference exist, and clamps the total at zero so it
	 * never goes negative.
	 */
	private void subtractFromTotalSize(InMemoryCacheItem item) {
		if (null != item && null != item.reference) {
			cachedState.totalReferenceValueSizeInBytes -= sizeInBytes(item.referenceValue);
		}
		if (cachedState.totalReferenceValueSizeInBytes < 0) {
			cachedState.totalReferenceValueSizeInBytes = 0;
		}
	}
	/**
	 * A null value adds nothing; the item itself must be non-null.
	 */
	private void addToTotalSize(InMemoryCacheItem item) {
		if (null != item.referenceValue) {
			cachedState.totalReferenceValueSizeInBytes += sizeInBytes(item.referenceValue);
		}
	}

	// tick task

	/**
	 * periodically poll for updates
	 *     ...Updates occur always, unless the instance is "unaccessed" more than SKIP_POLLING_ON_NO_ACCESS_N_TIMES/2
	 * ...This task is responsible for
	 * ...(0) finding items to update remotely
	 * ...(1) fetch objects
	 * ...(2) groom cache
	 * ...(3) setup next polling interval
	 */
	private enum PROCESS_STEPS { FIND_ITEMS_TO_UPDATE, FETCH_OBJECTS, GROOM_CACHE, SETUP_NEXT_POLLING_INTERVAL };
	/**
	 * Three-level update plan, host → user → set of URI strings, built by findItemsToUpdate and
	 * consumed by fetchObjects one host and user pair at a time.
	 */
	private class UpdatUris extends HashSet<String> {}
	private class UpdateByUser extends HashMap<String, UpdatUris> {}
	private class UpdateByHost extends HashMap<String, UpdateByUser> {}
	/**
	 * Carried through one whole run. hostIndex and userIndex are the cursor over hosts and users,
	 * and users is rebuilt whenever userIndex returns to 0. nextUpdateMicrosUtc holds the run's
	 * start time.
	 */
	private class ProcessingState {
		PROCESS_STEPS step = PROCESS_STEPS.FIND_ITEMS_TO_UPDATE;
		UpdateByHost updates = new UpdateByHost();
		int hostIndex = 0;
		String[] hosts;
		int userIndex = 0;
		String[] users;
		long nextUpdateMicrosUtc;
	}

	/**
	 * Each step sets the next step and calls back in, so a run proceeds synchronously until
	 * fetchObjects sends a request and resumes from its completion.
	 */
	private void processStep(ProcessingState processingState) {
		switch (processingState.step) {
		case FIND_ITEMS_TO_UPDATE:
			findItemsToUpdate(processingState);
			break;
		case FETCH_OBJECTS:
			fetchObjects(processingState);
			break;
		case GROOM_CACHE:
			groomCache(processingState);
			break;
		case SETUP_NEXT_POLLING_INTERVAL:
			setupNextPollingInterval(processingState);
			break;
		default:
			break;
		}
	}

	/**
	 * One pass over every item: counts items with and without values, drops values idle too long,
	 * and adds due items to the plan. If anything is due the chain fetches and then reschedules
	 * without grooming; otherwise it grooms.
	 */
	private void findItemsToUpdate(ProcessingState processingState) {

		processingState.nextUpdateMicrosUtc = RestHelper.getNowMicrosUtc();  // the time of this run
		long now = processingState.nextUpdateMicrosUtc;

		boolean updateNeeded = false;
		Double itemCachedCountNullValue = 0.0;
		Double itemCachedCountWithValue = 0.0;
		// now - iterate, roll up requests by host/user then batch.

		for (Map.Entry<String, InMemoryCacheCollectionState.CacheByUser> hostEntry : cachedState.cacheByHost.entrySet()) {
			String host = hostEntry.getKey();
			// this host.
			for (Map.Entry<String, InMemoryCacheCollectionState.CacheByUri> userEntry : hostEntry.getValue().entrySet()) {
				String user = userEntry.getKey();
				// user for this host
				for (Map.Entry<String, InMemoryCacheItem> uriEntry : userEntry.getValue().entrySet()) {
					String url = uriEntry.getKey();
					InMemoryCacheItem item = uriEntry.getValue();
					if (null != item.referenceValue) {
						itemCachedCountWithValue++;
					} else {
						itemCachedCountNullValue++;
					}
					// Conditions for excluding this item from fetch list:
					// (1) if the last access was at the close of the skip threshold, then skip it.
					// (2) if the last access update was within 2 EPSILON of last update, then skip it.

					// (1) the skip threshold is different depending upon the cache size.
					if (item.lastAccessMicros <= 0) {
						// A last access of zero or less means the value was dropped, or restored
						// from saved state and not yet read; such items are neither refreshed nor
						// dropped.
						continue;
					}
					int skipNoAccessNTimes = cachedState.skipPollingOnNoAccessNTimes;
					// Above the high mark the skip count is halved, e.g. 10 → 5, so idle values
					// are dropped twice as soon.
					if (cachedState.totalReferenceValueSizeInBytes > ByteUnit.KILOBYTES.toBytes(cachedState.highMarkGroomInKb)) {
						skipNoAccessNTimes = cachedState.skipPollingOnNoAccessNTimes/2;
					}

					// (2) simply have a check of skipNoAccessNTimes from the last access and if not
					// older than that, then include it in the update.
					// if the time since last access is longer than skipNoAccessNTimes * item.refreshIntervalMilliSeconds + epsilon, then long enough.
					long nIntervalsInMicros = (TimeUnit.MILLISECONDS.toMicros(item.refreshIntervalMilliSeconds) * skipNoAccessNTimes);
					// With a 5000 ms interval and skip 10, the window is 50,000,000 µs; an item
					// holding a value last read more than 50 s ago is cleared below.
					long oldestAllowedLastAccessMicros = now - nIntervalsInMicros;
					if (null != item.referenceValue
							&& item.lastAccessMicros > 0 && item.lastAccessMicros < oldestAllowedLastAccessMicros) {
			            try {
			            	patchToItem(host, user, new URI(url), null);  // passing the value null as the reference value removes it from remote cache and shared state.
			            }
			            catch (URISyntaxException e) {
			            	getLogger().warning(RestHelper.throwableStackToString(e));
			            }
						// An item cleared for idleness is not also scheduled for fetching.
						continue;
					}

					// some rules are not about the referenced value, but more about the meta data
					// cache disposition.  The cache graph itself has some characteristics that should
					// be respected, like purging items that are old and have a null reference value.
					// We know that the skipPollingOnNoAccessNTimes check below will not allow unaccessed
					// entries default to be valid no matter how long since last update/access.
					// So we just removed those entries.

					// (3) is this item is not yet scheduled for another update?
					// (4) Is this item within current epsilon window?  IF it is, then move it up.
					long refreshIntervalMicrosPlusEpsilon = TimeUnit.MILLISECONDS.toMicros(item.refreshIntervalMilliSeconds) + cachedState.epsilonMicros;
					// lastUpdateMicros of zero means never fetched and is always due; otherwise
					// see the epsilon rule, e.g. 5 s interval, 1 s epsilon, updated at T: due from
					// T + 4 s.
					if (item.lastUpdateMicros == 0
							|| now + 2 * cachedState.epsilonMicros >= item.lastUpdateMicros + refreshIntervalMicrosPlusEpsilon) {
						UpdateByUser userFetch = processingState.updates.get(host);
						if (userFetch == null) {
							userFetch = new UpdateByUser();
							processingState.updates.put(host, userFetch);
						}
						UpdatUris urlFetch = userFetch.get(user);
						if (urlFetch == null) {
							urlFetch = new UpdatUris();
							userFetch.put(user, urlFetch);
						}
						urlFetch.add(url);
						updateNeeded = true;
					}
				}
			}
		}
		// Counts include items whose values this pass has just asked to clear.
		updateStat("referenceValuesTotalSizeInBytes", cachedState.totalReferenceValueSizeInBytes, "Size of all referenceValues in Bytes");
		updateStat("referenceValueCountWithData", itemCachedCountWithValue.doubleValue(), "Count of items that have referenceValue with data");
		updateStat("referenceValueCountIsNull", itemCachedCountNullValue.doubleValue(), "Count of items with a null referenceValue");
		if (updateNeeded) {
			// setup for iteration through array items.
			processingState.hostIndex = 0;
			// Snapshot of plan hosts in map order; userIndex is still 0 from construction, so the
			// first fetch builds the first host's users.
			processingState.hosts = processingState.updates.keySet().toArray(new String[processingState.updates.keySet().size()]);

			// more should be done
			processingState.step = PROCESS_STEPS.FETCH_OBJECTS;
			// recurse through next steps
			processStep(processingState);
		}
		else {
			// nothing to fetch, maybe groom cached memory?  
			processingState.step = PROCESS_STEPS.GROOM_CACHE;
			// recurse through next steps
			processStep(processingState);
		}
	}

	/**
	 * Handles one host and user pair per call: builds the URI list, posts it to that host's
	 * shared/inflate endpoint as the user, and in the completion patches each returned item back
	 * in order, then advances the cursor and calls back in. Once hostIndex passes the last host
	 * the chain moves to SETUP_NEXT_POLLING_INTERVAL.
	 */
	private void fetchObjects(ProcessingState processingState) {
		Set<URI> toFetch = new HashSet<URI>();
		final RestQueryResponse toFetchQuery = new RestQueryResponse();
		// is the requested host/user in the collection?
		if (processingState.hostIndex >= processingState.hosts.length) {
			/**
			 * we have exited the host list.  Move on to next step.
			 */
			// no update this time - just move forward
			processingState.step = PROCESS_STEPS.SETUP_NEXT_POLLING_INTERVAL;
			// recurse through next steps
			processStep(processingState);
			return;
		}
		final String host = processingState.hosts[processingState.hostIndex];
		// The users array is rebuilt only when the cursor starts a new host.
		if (processingState.userIndex == 0) {
			processingState.users = processingState.updates.get(host).keySet().toArray(new String[processingState.updates.get(host).keySet().size()]);
		}
		final String user = processingState.users[processingState.userIndex];
		Map<String, UpdatUris> hostData = processingState.updates.get(host);
		final Set<String> uris = hostData.get(user);

		// For admin on this machine, a local URI is used when a worker is registered there;
		// otherwise the stored reference URI. Strings that fail to parse are logged and skipped.
		for (String uri : uris) {
            try {
	            if ("admin".equals(user)
					&& RestHelper.isLocalHost(host, WellKnownPorts.getPublicHttpsPort())) {
		            URI localUri = RestHelper.makeLocalUri(new URI(uri), getServer().getPort());
					// only set this URI on the host, if we have a registered worker.
					if (RestServer.checkIsWorkerRegistered(localUri)) {
						toFetch.add(localUri);
						continue;
					}
	            }
				toFetch.add(new URI(uri));
            }
            catch (URISyntaxException e) {
            	getLogger().warning(RestHelper.throwableStackToString(e));
            }
        }
		if (toFetch.isEmpty()) {
			// if we just emptied the list of uris from that host user, then 
			// increment process to next and recurse.
			processingState.userIndex++;
			// Wraps to the next host once all users of this one are done.
			if (processingState.userIndex >= processingState.users.length) {
				processingState.userIndex = 0;
				processingState.hostIndex++;
			}
			processingState.step = PROCESS_STEPS.FETCH_OBJECTS;
			processStep(processingState);
		}
		// An array fixes one order so response item i matches uriArray[i]; toFetchQuery.items is
		// filled in the same order.
		final URI[] uriArray = new URI[toFetch.size()]; // make an array for more repeatable indexing relative to inflate return array.
		int i = 0;
		for (URI uri : toFetch) {
			uriArray[i++] = uri;
			toFetchQuery.items.add(uri.toString());
		}

		/**
		 * Callback handler will iterate through the list of uris specified as references and patch them to the get results
		 * of inflate.
		 */
		failureAttemptsByHost.putIfAbsent(host, new FailedAttemptsToHost());
		// putIfAbsent followed by get leaves one shared record per host even if two fetches create
		// it at once.
		final FailedAttemptsToHost  hostFailures = failureAttemptsByHost.get(host);
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation response) {
				// log successfully resolved host
				hostFailures.failures.set(0);
				hostFailures.squashLoggingTillTimeMicrosUTC = 0;
				RestQueryResponse resp = (RestQueryResponse) response.getBody(RestQueryResponse.class);
				// On a count mismatch nothing from the response is cached; these items stay due
				// for the next pass.
				if (uriArray.length != resp.items.size() ) {
					getLogger().severeFmt("Tried to fetch %d items but inflate call to %s returned only %d.", uriArray.length, response.getUri().toString(), resp.items.size());
					recurseToNextHostUser();
					return;
				}
				for (int i=0;i<resp.items.size();i++) {
					Object obj = resp.items.get(i);
					// A null result is patched as null, which clears that item's value.
					String jsonString = (obj==null ? null : RestOperation.toJson(obj));
					// blindly PATCH all that were sent...
					patchToItem(host, user, uriArray[i], jsonString);
				}
				recurseToNextHostUser();
			}

			@Override
			public void failed(Exception e, RestOperation response) {
				// With MAX_FAILED_ATTEMPTS 3, the third consecutive failure resets the counter and
				// mutes routine messages for 180 s; the first two log only when not muted.
				long failedAttempts = hostFailures.failures.incrementAndGet();
				if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
					hostFailures.failures.set(0);
					hostFailures.squashLoggingTillTimeMicrosUTC = TimeUnit.SECONDS.toMicros(SECONDS_TO_SQUASH_FAILURE_LOGGING) + RestHelper.getNowMicrosUtc();
					getLogger().infoFmt("Host:%s Failed Attempts:%d Not logging for this failure for this host for %d seconds Threw:%s ", host,  failedAttempts, SECONDS_TO_SQUASH_FAILURE_LOGGING,  RestHelper.throwableStackToString(e));
				} else if (hostFailures.squashLoggingTillTimeMicrosUTC < RestHelper.getNowMicrosUtc()) {
					getLogger().infoFmt("Host:%s Failed Attempts:%d Msg:%s", host,  failedAttempts,  e.getMessage());
				}				
				recurseToNextHostUser();
			}

			// Advances to the next user, wrapping to the next host, and resumes the chain; called
			// on success, mismatch and failure so one failing host never ends the pass.
			protected void recurseToNextHostUser() {
				// move to next host/user.
				processingState.userIndex++;
				if (processingState.userIndex >= processingState.users.length) {
					processingState.userIndex = 0;
					processingState.hostIndex++;
				}
				processingState.step = PROCESS_STEPS.FETCH_OBJECTS;
				processStep(processingState);
			}};



		URI inflaterUri = null;
		// A local host uses this server's own inflate worker; a remote one is reached on the
		// default HTTPS port under /mgmt.
		if (RestHelper.isLocalHost(host)) {
			inflaterUri =  RestHelper.buildLocalUriSafe(this.getServer(), "shared/inflate");
		} else {
			inflaterUri = RestHelper.buildUri("https", host, WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER, "mgmt", "shared/inflate");
		}
		RestOperation post = RestOperation.createIdentified()
				.setBody(toFetchQuery)
				.setBasicAuthorization(user, "")
				.setCompletion(completion)
				.setUri(inflaterUri)
				.setReferer(this.getUri().toString());
		// The chain continues only from this request's completion or failure.
		RestRequestSender.sendPost(post);
	}


	/**
	 * an item with a reference value that is a candidate for grooming out of the cache.
	 */
	private class GroomItem {
		/**
		 * Host and user travel with the item because patchToItem needs them to address the entry
		 * when its value is cleared.
		 */
		String host;
		String user;
		InMemoryCacheItem item;
		public GroomItem(String host, String user, InMemoryCacheItem item) {
			this.host = host;
			this.user = user;
			this.item = item;
		}
	}
	// compute the priority of this item.
	private long groomItemToPriorityValue(GroomItem x) {
		/**
		 * value to get rid of something is
		 * (1) it has not been used recently
		 * (2) it is large.
		 * It should be good to get rid of:
		 *     (age seconds) X (size in bytes) bigger numbers are bad to keep.
		 */
		long referenceValueLengthX = 1;
		// A null value counts as size 1 so the score still reflects age.
		if (null != x.item.referenceValue) {
			referenceValueLengthX = sizeInBytes(x.item.referenceValue);
		}
		// Whole seconds since last access times value bytes: 120 s idle and 5,000 bytes scores
		// 600,000. Anything read within the last second scores 0 regardless of size.
		long priorityX = TimeUnit.MICROSECONDS.toSeconds(RestHelper.getNowMicrosUtc() - x.item.lastAccessMicros) * referenceValueLengthX;
		return priorityX;
	}
	/**
	 * Orders by ascending score; groomCache reverses it so the queue head is the highest score.
	 */
	private class ItemGroomComparator implements Comparator<GroomItem> {
		@Override
		public int compare(GroomItem x, GroomItem y) {
			long priorityX  = groomItemToPriorityValue(x);
			long priorityY  = groomItemToPriorityValue(y);

			if (priorityX < priorityY) {
				return -1;
			}
			else if (priorityX > priorityY) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}


	/**
	 * Runs only when the total exceeds the low mark, then clears the highest-scoring values until
	 * a working estimate reaches the low mark or the queue empties. A local estimate is used
	 * because the real total only drops as the patches are processed. With a 150 MB low mark and
	 * 160 MB held, about 10 MB of values are cleared.
	 */
	private void groomCache(ProcessingState processingState) {
		if (cachedState.totalReferenceValueSizeInBytes <= ByteUnit.KILOBYTES.toBytes(cachedState.lowMarkGroomInKb)) {
			processingState.step = PROCESS_STEPS.SETUP_NEXT_POLLING_INTERVAL;
			processStep(processingState);
			return;
		}
		ItemGroomComparator comparator = new ItemGroomComparator();
		// 10 is only the starting capacity; the queue grows to hold every item with a value.
		PriorityQueue<GroomItem> priorityQueue = new PriorityQueue<GroomItem>(10,Collections.reverseOrder(comparator));
		// put all items into the priority queue.  This is the same for grooming to Q0% as it is grooming to Q10%
		for (Map.Entry<String, InMemoryCacheCollectionState.CacheByUser> hostEntry : cachedState.cacheByHost.entrySet()) {
			String host = hostEntry.getKey();
			for (Map.Entry<String, InMemoryCacheCollectionState.CacheByUri> userEntry : hostEntry.getValue().entrySet()) {
				String user = userEntry.getKey();
				for (Map.Entry<String, InMemoryCacheItem> uriEntry : userEntry.getValue().entrySet()) {
					InMemoryCacheItem item = uriEntry.getValue();
					// we should only add values with an actual reference value.  Nulls already groomed.
					if (null == item.referenceValue) {
						continue;
					}
					priorityQueue.add(new GroomItem(host, user, item));
				}
			}
		}

		// groom the queue, removing the reference value from the front of the list until memory is recaptured.
		Double workingSizeInBytes = new Double(cachedState.totalReferenceValueSizeInBytes);
		while (workingSizeInBytes > ByteUnit.KILOBYTES.toBytes(cachedState.lowMarkGroomInKb) && !priorityQueue.isEmpty()) {
			GroomItem groomItem = priorityQueue.poll();
			workingSizeInBytes -= sizeInBytes(groomItem.item.referenceValue);
			// blindly null the item from the cache - by patching to it.
			patchToItem(groomItem.host, groomItem.user, groomItem.item.reference.link, null);			
		}

		// move to next step...
		processingState.step = PROCESS_STEPS.SETUP_NEXT_POLLING_INTERVAL;
		// recurse through next steps
		processStep(processingState);
	}

	/**
	 * Cancels the current task and schedules the next run at the shortest refresh interval among
	 * all items. With no items nothing is scheduled, and polling resumes only when onPost calls
	 * setupNextTaskTime.
	 */
	private void setupNextPollingInterval(ProcessingState processingState) {

		long shortestIntervalMilliSeconds = Long.MAX_VALUE;  // by default, this pathway should wait forever for another item to be added for
		// clear out the timer task.
		if (null != fetchDataTask) {
			fetchDataTask.cancel();
		}
		fetchDataTask = null;
		boolean setupNextPollingInterval = false;
		// as we postprocess items, schedule the earliest time for the next pass.
		for (Map.Entry<String, InMemoryCacheCollectionState.CacheByUser> hostEntry : cachedState.cacheByHost.entrySet()) {
			for (Map.Entry<String, InMemoryCacheCollectionState.CacheByUri> userEntry : hostEntry.getValue().entrySet()) {
				for (Map.Entry<String, InMemoryCacheItem> uriEntry : userEntry.getValue().entrySet()) {
					InMemoryCacheItem item = uriEntry.getValue();
					// computed secs to next update.
					long updateInSecs =  TimeUnit.MICROSECONDS.toSeconds(processingState.nextUpdateMicrosUtc - (item.lastUpdateMicros + TimeUnit.SECONDS.toMicros(item.refreshIntervalMilliSeconds)));
					if (updateInSecs < 0) {
						updateInSecs = 0;
					}
					setupNextPollingInterval = true;
					shortestIntervalMilliSeconds = Math.min(item.refreshIntervalMilliSeconds, shortestIntervalMilliSeconds);
				}
			}
		}
		if (setupNextPollingInterval) {
			setupNextTaskTime(shortestIntervalMilliSeconds);
		}
		// tick over, we're done with this round.
	}


	/**
	 * Sends a PATCH carrying only the new value to this worker's cache path for the reference URI,
	 * as the given user; null clears the value. Failures are logged at fine level and otherwise
	 * ignored, so a lost write just leaves the old value.
	 */
	private void patchToItem(String host, String user, URI referenceUri, String data) {
		/**
		 * what caching provider do we target?
		 */
		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation response) {
				return;
			}

			@Override
			public void failed(Exception ex, RestOperation response) {
				getLogger().fineFmt("Patch failed for %s.  Threw: %s", response.getUri(), RestHelper.throwableStackToString(ex));
			}};

		// map to local cache internal URI
		String cachePath = RestHelper.buildCacheUriPath(referenceUri);
		URI itemUri = RestHelper.buildLocalUriSafe(this.getServer(), cachePath);

		InMemoryCacheItem cacheItem = new InMemoryCacheItem();
		cacheItem.referenceValue = data;
		RestOperation op = RestOperation.create()
				.setCompletion(completion)
				.setUri(itemUri)
				.setBody(cacheItem)
				.setBasicAuthorization(user, "");
		sendPatch(op);
	}

	// state of this instance is saved to the shared state.  However, since cache state can become very large
	// it is intolerable to have shared state be that large.  So we strip out all the reference values
	// prior to saving.

	private void saveMetaDataCacheState() {
		// Fire-and-forget save with no completion.
		saveMetaDataCacheState(null);
	}
	private void saveMetaDataCacheState(RestRequestCompletion completion) {
		/**
		 * clone so the live cache entries keep their reference values.
		 */
		InMemoryCacheCollectionState clonedCachedState = RestOperation.fromJson(RestOperation.toJson(cachedState), InMemoryCacheCollectionState.class);
		// Deep copy via a JSON round trip, then values and timestamps are stripped from the copy
		// only. Restored items therefore start with lastAccessMicros 0 and are skipped by polling
		// until a GET fetches them inline.
		for (Map.Entry<String, InMemoryCacheCollectionState.CacheByUser> hostEntry : clonedCachedState.cacheByHost.entrySet()) {
			for (Map.Entry<String, InMemoryCacheCollectionState.CacheByUri> userEntry : hostEntry.getValue().entrySet()) {
				// remove the reference value from all cached entries.
				for (InMemoryCacheItem item :userEntry.getValue().values()) {
					item.lastUpdateMicros = 0;
					item.lastAccessMicros = 0;
					item.referenceValue = null;
				}
			}
		}
		saveState(clonedCachedState, completion);
	}
}
