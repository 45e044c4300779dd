/*
 * Collects event JSON from POSTs, from PUTs (state-difference results, plain containers or
 * syslog-converted containers) and from a polled event source into an in-memory active container.
 * When the item count reaches the commit threshold, the full container is swapped for a fresh one
 * and is then either posted to a per-worker container collection or added event by event to a
 * Lucene index. Analysis tasks arrive as PATCH bodies carrying histograms. Without indexing, they
 * are filled by scanning stored and active events and then updated as each new event arrives; with
 * indexing, each histogram bin is answered by paged index searches whose pages are posted back to
 * the store. Code that reads or swaps the active container synchronizes on the shared `state`
 * object, while task bodies and histograms are guarded by their own monitors. The generation-1
 * startup post must be processed before polling, the syslog listener, the index and the timers
 * exist.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateDifferenceResult;
import com.f5.rest.common.RestWorkerStateDifferenceResult.EqualityResult;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.analytics.EventPropertyTimeHistogram.EventPropertyHistogramBin;
import com.f5.rest.workers.analytics.EventPropertyTimeHistogram.HistogramMode;
import com.f5.rest.workers.analytics.EventPropertyTimeHistogram.SelectionQueryType;
import com.f5.rest.workers.analytics.filter.EventExpressionParser;
import com.f5.rest.workers.indexing.LuceneIndex;
import com.f5.rest.workers.task.TaskItemState.Status;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.joda.time.DateTime;

/**
 * Event Aggregation Worker
 *
 * Aggregates a stream of events and computes several statistics
 */
public class EventAggregationWorker extends RestWorker {
    /**
     * Incremented when a bin query finds its task already CANCELED and stops paging.
     */
    public static final String STAT_NAME_ANALYSIS_TASK_PARTIAL_QUERY_CANCEL_COUNT;

    /**
     * Incremented each time the source poll is scheduled, including the first time, not each time
     * a PUT completes.
     */
    public static final String STAT_NAME_EVENT_SOURCE_PUT_COUNT;

    /**
     * Incremented only after deleteByQuery returns without throwing.
     */
    public static final String STAT_NAME_EXPIRED_EVENT_QUERY_EXECUTION_COUNT;

	/**
	 * Total count of events observed
	 */
	public static final String STAT_NAME_EVENT_COUNT;

	/**
	 * Total count of event persists
	 */
	public static final String STAT_NAME_COMMIT_COUNT;

	/**
	 * Total count of partial event persists
	 */
	public static final String STAT_NAME_PARTIAL_COMMIT_COUNT;

	public static final long QUERY_EXPIRATION_HOURS = 1;

	static {
		STAT_NAME_ANALYSIS_TASK_PARTIAL_QUERY_CANCEL_COUNT = EventAggregationWorker.class.getName() + "."
				+ "analysisTaskPartialQueryCancelCount";
		STAT_NAME_EVENT_SOURCE_PUT_COUNT = EventAggregationWorker.class.getName() + "." + "eventSourcePutCount";
		STAT_NAME_EXPIRED_EVENT_QUERY_EXECUTION_COUNT = EventAggregationWorker.class.getName() + "."
				+ "expiredEventQueryExecutionCount";
		STAT_NAME_EVENT_COUNT = EventAggregationWorker.class.getName() + "." + "eventCount";
		STAT_NAME_COMMIT_COUNT = EventAggregationWorker.class.getName() + "." + "commitCount";
		STAT_NAME_PARTIAL_COMMIT_COUNT = EventAggregationWorker.class.getName() + "." + "partialCommitCount";
	}

	/**
	 * Holds the configuration, the active container and the active analysis tasks, and is the body
	 * returned by GET; container reads and swaps synchronize on it.
	 */
	private final EventAggregationState state = new EventAggregationState();
	/**
	 * Handle to the latest scheduled poll; cleanup cancels it.
	 */
	private TimerTask eventSourcePollingTask;
	/**
	 * Built once by startEventSourcePolling and resent on every poll; its completion forwards the
	 * response body to this worker as a PUT.
	 */
	private RestOperation eventSourcePutTemplate;
	/**
	 * Null unless indexing is required; it is set in onStartupPost and nulled in cleanup, so
	 * readers copy it to a local and check for null first.
	 */
	private LuceneIndex index;
	private String indexDirectoryPath;
	/**
	 * Refreshed by the repeating metadata query; its totalEventCount is copied into every active
	 * analysis task.
	 */
	private final EventAnalyticsIndexMetadata metadata = new EventAnalyticsIndexMetadata();
	/**
	 * Kept so that a PATCH changing the expiration can cancel the pending expiration query and
	 * schedule a new one.
	 */
	private TimerTask expirationQueryTimerObject;

	/**
	 * Persisted state is loaded back during start; the pending-operation cap is raised to
	 * Long.MAX_VALUE so bursts of event requests are not limited by it.
	 */
	public EventAggregationWorker() {
		super.setPersisted(true);
		super.setIndexed(false);
		super.setReplicated(false);
		super.setSynchronized(false);
		super.setMaxPendingOperations(Long.MAX_VALUE);
	}

	@Override
	public void onStart(RestServer server) throws Exception {
		state.selfLink = super.makePublicUri(getUri());
		state.kind = makeKind(getUri().getPath(), state);
		state.status = Status.STARTED;
		super.completeStart(EventAggregationState.class);
	}

	@Override
	public void onStartCompleted(Object loadedState, Exception stateLoadEx, Exception availEx) throws Exception {
		// Must run before onStartupPost, which reads and updates state.activeContainer.
		createOrReplaceActiveContainer();
		if (loadedState == null) {
			// Each fresh worker gets its own store path, built from
			// EventContainerCollectionWorker.URI_PREFIX and a random UUID.
			state.eventItemStoreReference = new RestReference(
					super.makePublicUri(
							RestHelper.buildLocalUriSafe(super.getServer(), EventContainerCollectionWorker.URI_PREFIX,
									UUID.randomUUID().toString())));
		}

		if (loadedState == null) {
		    super.onStart(getServer());
			return;
		}

		EventAggregationState startupState = (EventAggregationState) loadedState;
		// A non-null selfLink together with generation 1 is the marker onPost uses to recognize
		// the startup post.
		startupState.generation = 1;

		RestOperation startupPost = RestOperation.create().setBody(loadedState).setUri(getUri())
				.setCompletion(new RestRequestCompletion() {
					@Override
					public void completed(RestOperation operation) {
						try {
						    EventAggregationWorker.super.onStart(getServer());
						} catch (Exception e) {
							// A failure in super.onStart is routed to failed, which only logs it.
							failed(e, operation);
						}
					}

					@Override
					public void failed(Exception ex, RestOperation operation) {
						getLogger().severeFmt("Worker failed start-up post:%s", RestHelper.throwableStackToString(ex));
					}
				});
		getLogger().fineFmt("Restarting self with state from storage");
		super.sendPost(startupPost);
	}

	/**
	 * Builds a new empty container with a new id and timestamp, and sets its expiration to now
	 * plus eventExpirationMicros when that is set; for a one-day expiration that is now +
	 * 86,400,000,000 µs. The old container is only dereferenced, so callers holding it can still
	 * commit its items.
	 */
	public EventItemContainer createOrReplaceActiveContainer() {
		EventItemContainer c = new EventItemContainer();
		c.id = UUID.randomUUID();
		c.lastUpdateMicros = RestHelper.getNowMicrosUtc();
		// Null until the startup post sets a value or applies the default.
		if (state.eventExpirationMicros != null) {
			c.expirationMicros = RestHelper.getNowMicrosUtc() + state.eventExpirationMicros;
		}
		state.activeContainer = c;
		return c;
	}

	/**
	 * REST handler for POST method
	 * @param post
	 */
	@Override
	public void onPost(final RestOperation post) {
		final EventAggregationState body = post.getTypedBody(EventAggregationState.class);
		if (body.selfLink != null && body.generation == 1) {
			onStartupPost(post);
			return;
		}

		RestOperation commitPost = null;

		// The event is kept as the raw string; parsing happens later, on demand, in
		// convertToJsonObject.
		final String s = post.getBodyAsString();
		if (s == null) {
			throw new IllegalArgumentException("body");
		}

		EventItemContainer active = null;
		// The add and the threshold check happen under one lock, so a concurrent request cannot
		// swap the container between them; if a swap happens here, `active` still points at the
		// full container that must be committed.
		synchronized (state) {
			active = state.activeContainer;
			active.items.add(s);
			commitPost = checkIfCommitNeeded(false, active, commitPost);
		}

		// The caller is answered before the commit, so it never waits on the store or the index.
		post.complete();
		if (commitPost != null) {
			commitToStoreOrIndex(active, commitPost);
		}

		// Only the new event is analyzed, wrapped as a one-element list.
		final List<Object> items = new ArrayList<>();
		items.add(s);
		analyzeEventForActiveAnalysisTasks(items);
	}

	/**
	 * Copies the configuration from the body into state and applies defaults. It then starts the
	 * syslog listener and the index with its timers when configured, completes the post, sends an
	 * update through sendUpdateToTCW and registers a container collection worker at the store
	 * path.
	 */
	public void onStartupPost(final RestOperation post) {
		final EventAggregationState body = post.getTypedBody(EventAggregationState.class);
		// Polling is set up only when a source reference is present; validation throws if the
		// polling interval is not positive.
		if (body.eventSourceReference != null) {
			validateAndUpdateState(body);
		}
		body.status = Status.STARTED;
		// The reply body carries the live in-memory container instead of whatever the stored state
		// held.
		body.activeContainer = state.activeContainer;

		state.id = body.id;
		state.name = body.name;
		if (body.eventExpirationMicros == null) {
			// The default of 365 days is 31,536,000,000,000 µs.
			body.eventExpirationMicros = TimeUnit.DAYS.toMicros(365);
		}
		state.eventExpirationMicros = body.eventExpirationMicros;
		// The active container was created in onStartCompleted before the expiration was known, so
		// its expiration is set here.
		state.activeContainer.expirationMicros = RestHelper.getNowMicrosUtc() + body.eventExpirationMicros;

		state.description = body.description;
		state.itemCountCommitThreshold = body.itemCountCommitThreshold;
		state.sysLogConfig = body.sysLogConfig;
		state.isIndexingRequired = body.isIndexingRequired;
		// If the body has no store reference, the one generated in onStartCompleted is kept.
		if (body.eventItemStoreReference != null) {
			state.eventItemStoreReference = body.eventItemStoreReference;
		}

		if (body.sysLogConfig != null) {
			// start returns the listen endpoint, which is recorded in both state and body so the
			// completed post reports it.
			state.sysLogConfig.tcpListener = LogListenerFactory.getListener(this, body);
			try {
				body.sysLogConfig.tcpListenEndpoint = state.sysLogConfig.tcpListenEndpoint = state.sysLogConfig.tcpListener
						.start();
			} catch (IOException e) {
				getLogger().severeFmt("Failure creating tcp listener: %s", e);
				// On listener failure the post fails, and index creation, the timers and store
				// registration are all skipped.
				post.fail(e);
				return;
			}
		}

		if (body.isIndexingRequired) {
            // Each worker gets its own index directory, made of the root directory followed by
            // "analytics/" and the worker id.
            String subDir = RestHelper.buildUriPath("analytics/", body.id.toString());
            indexDirectoryPath = WellKnownPorts.getRootDirectory() + subDir;
            try {
                this.index = LuceneIndex.getLuceneIndex(this.indexDirectoryPath, false, false, this);
            } catch (Exception e) {
                getLogger().severeFmt("Failure creating the index: %s", RestHelper.throwableStackToString(e));
                post.fail(e);
                return;
            }

            // Both timers start only when an index exists, and each reschedules itself after it
            // runs.
            scheduleEventExpirationQuery();
            scheduleIndexMetadataQuery();
		}

		completePost(post, body, state);
		EventAggregationTaskCollectionWorker.sendUpdateToTCW(this, state.selfLink, body);

		// A collection worker is built each time, but it is registered only when nothing is
		// registered yet at the store path, so a restart does not register twice.
		EventContainerCollectionWorker cw = new EventContainerCollectionWorker(new RestReference(this.state.selfLink));
		if (state.eventItemStoreReference != null) {
			// The store link may be public, so it is made local to get the path to register.
			URI containerPathUri = makeLocalUri(state.eventItemStoreReference.link);
			String containerPath = containerPathUri.getPath();
			if (!getServer().checkIsWorkerRegistered(containerPath)) {
				try {
					getServer().registerWorkerUri(containerPath, cw);
				} catch (Exception e) {
					getLogger().warning(RestHelper.throwableStackToString(e));
					post.fail(e);
					return;
				}
			}
		}
	}

	/**
	 * Schedules one expiration pass after half the expiration period, capped at one day. With 365
	 * days, half is 182.5 days, so the cap of 86,400,000 ms applies; with one hour the delay is
	 * 1,800,000 ms. The value captured at scheduling time is what the pass uses.
	 */
	private void scheduleEventExpirationQuery() {
		if (state.eventExpirationMicros == null || this.index == null) {
			return;
		}

	    final long currentEventExpirationMicros = state.eventExpirationMicros;
        long pollMillis = TimeUnit.MICROSECONDS.toMillis(state.eventExpirationMicros);
        // schedule expiration query to fire at half the expiration period, at most one day apart
        pollMillis = Math.min(pollMillis / 2, TimeUnit.DAYS.toMillis(1));

        this.expirationQueryTimerObject = super.scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                queryForExpiredEvents(currentEventExpirationMicros);
            }
        }, (int) pollMillis);
    }

    /**
     * Runs once after 500 ms. queryForIndexMetadata reschedules this in its finally block, so the
     * query repeats for as long as the index is non-null, and every active task is patched with
     * the count after each run.
     */
    private void scheduleIndexMetadataQuery() {
        if (this.index == null) {
            return;
        }

        // don't use a fixed interval of execution, but schedule self once it completes:
        super.scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                queryForIndexMetadata();
                getLogger().finerFmt("Found %d events in the index for EAW %s", metadata.totalEventCount,
                        state.selfLink);
                // Every active task is patched on every run, even when the count has not changed.
                for (EventAnalysisTaskState activeTask : state.activeAnalysisTasks.values()) {
                    patchAnalysisTaskWithMetadata(activeTask);
                }
            }
        }, 500);

    }

    /**
     * Writes the latest index count into the task's indexMetadata and PATCHes the whole task state
     * to its selfLink.
     */
    private void patchAnalysisTaskWithMetadata(EventAnalysisTaskState activeTask) {
        activeTask.indexMetadata.totalEventCount = metadata.totalEventCount;
        RestOperation patchAnalysisTask = RestOperation.create().setUri(makeLocalUri(activeTask.selfLink)).setBody(activeTask);
        sendPatch(patchAnalysisTask);
    }

    /**
     * The interval must be positive; a zero or negative value throws IllegalArgumentException
     * before polling starts.
     */
    private void validateAndUpdateState(EventAggregationState body) {
		state.eventSourceReference = body.eventSourceReference;
		if (body.eventSourcePollingIntervalMillis <= 0) {
			throw new IllegalArgumentException("eventSourcePollingIntervalMillis");
		}
		state.eventSourcePollingIntervalMillis = body.eventSourcePollingIntervalMillis;
		startEventSourcePolling();
	}

	@Override
	public void onPut(RestOperation put) {
		this.handlePut(null, put);
	}

	/**
	 * Accepts three kinds of input. A state-difference result whose result is not NONE has its
	 * itemsDeleted appended as events, and EQUAL gets an empty reply. A syslog-converted container
	 * is committed whole. A plain container has its items appended to the active container.
	 */
	void handlePut(EventItemContainer syslogConvertedEventContainer, RestOperation put) {
		try {
			EventAggregationState inMemoryMergeState = new EventAggregationState();

			EventItemContainer active = null;
			RestOperation commitPost = null;
			boolean isSyslogCommit = syslogConvertedEventContainer != null;
			RestWorkerStateDifferenceResult differenceResult = null;

			if (!isSyslogCommit) {
				// A plain container body has no result value here, so it falls through to the
				// container branch below.
				differenceResult = put.getTypedBody(RestWorkerStateDifferenceResult.class);
			}

			if (differenceResult != null && differenceResult.result != null
					&& differenceResult.result != EqualityResult.NONE) {
				// EQUAL means there is nothing new, so the reply is an empty JSON object.
				if (differenceResult.result == EqualityResult.EQUAL) {
					put.setBody("{}");
					put.complete();
					return;
				}

				inMemoryMergeState.activeContainer = new EventItemContainer();

				synchronized (state) {
					active = state.activeContainer;
					inMemoryMergeState.id = active.id;
					inMemoryMergeState.activeContainer.lastUpdateMicros = active.lastUpdateMicros;
					// Each deleted item is turned into JSON text with toString, appended to the
					// active container and copied into the merge state, so only these items are
					// analyzed.
					for (Object o : differenceResult.itemsDeleted) {
						String json = o.toString();
						active.items.add(json);
						inMemoryMergeState.activeContainer.items.add(json);
					}

					commitPost = checkIfCommitNeeded(false, active, commitPost);
				}

				analyzeEventForActiveAnalysisTasks(inMemoryMergeState.activeContainer.items);
			} else {
				EventItemContainer container = null;
				// The syslog container is never merged into the active one; a commit operation is
				// always created, so it is committed whatever the threshold.
				if (isSyslogCommit) {
					container = syslogConvertedEventContainer;
					active = syslogConvertedEventContainer;
					commitPost = RestOperation.create();
				} else {
					container = put.getTypedBody(EventItemContainer.class);
					synchronized (state) {
						active = state.activeContainer;
						// This check runs inside the lock; the exception is caught below and fails
						// the PUT.
						if (container.items == null || container.items.size() == 0) {
							throw new IllegalArgumentException("items");
						}

						active.items.addAll(container.items);
						commitPost = checkIfCommitNeeded(false, active, commitPost);
					}
				}

				// Only the incoming items are analyzed, not the whole active container.
				analyzeEventForActiveAnalysisTasks(container.items);
			}

			inMemoryMergeState.id = state.id;
			inMemoryMergeState.generation = state.generation;
			inMemoryMergeState.lastUpdateMicros = state.lastUpdateMicros;

			// The caller is answered before the commit, as in onPost.
			put.complete();

			// Syslog input always commits; other input commits only when the threshold check
			// swapped containers.
			if (isSyslogCommit || commitPost != null) {
				commitToStoreOrIndex(active, commitPost);
			}
		} catch (Throwable e) {
			getLogger().warning(RestHelper.throwableStackToString(e));
			put.fail(e);
		}
	}

	/**
	 * Callers here hold the state lock, because this may replace state.activeContainer. When the
	 * item count reaches the threshold, or a commit is forced, it swaps in a fresh container and
	 * returns a new operation; otherwise it returns the operation passed in, which callers pass as
	 * null. With a threshold of 100, the 99th item returns null and the 100th triggers the swap; a
	 * threshold of 0 commits on every call.
	 */
	public RestOperation checkIfCommitNeeded(boolean isCommitRequired, EventItemContainer active,
			RestOperation commitPost) {
		if (active.items.size() >= state.itemCountCommitThreshold || isCommitRequired) {
			createOrReplaceActiveContainer();
			commitPost = RestOperation.create();
		}
		return commitPost;
	}

	/**
	 * The indexing path ignores commitPost and writes directly to the index.
	 */
	private void commitToStoreOrIndex(final EventItemContainer container, final RestOperation commitPost) {
		if (state.isIndexingRequired) {
			commitToIndex(container);
			return;
		}
        commitToRcwStore(container, commitPost);
	}

	/**
	 * Posts the whole container to the store link. Stats are updated only on success; a failure is
	 * logged and not retried.
	 */
	private void commitToRcwStore(final EventItemContainer container, final RestOperation commitPost) {
		commitPost.setBody(container);
		commitPost.setUri(makeLocalUri(state.eventItemStoreReference.link)).setCompletion(new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				logEventCommit(container);
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				getLogger().warningFmt("failure persisting events: %s", RestHelper.throwableStackToString(ex));
			}
		});

		super.sendPost(commitPost);
	}

	/**
	 * Each item is parsed, with the parsed object written back into the list. The document key is
	 * the original string when the item was a string, otherwise the JSON text. A failure to index
	 * one item is logged and the loop moves on, but a null index ends the commit before any stats
	 * are recorded.
	 */
	private void commitToIndex(final EventItemContainer container) {
		for (int i = 0; i < container.items.size(); i++) {
			Object rawItem = container.items.get(i);
			JsonObject o = convertToJsonObject(container, i, rawItem);
			String key = rawItem instanceof String ? (String) rawItem : o.toString();
			// The index is re-read for every item, so a cleanup that runs during the loop stops it
			// at the next item.
			LuceneIndex idx = this.index;
			if (idx == null) {
				getLogger().warningFmt("Aborting commit, index null");
				return;
			}

			try {
				idx.addDoc(key, o);
			} catch(Exception e) {
				getLogger().warningFmt("failure indexing event %s: %s", o.toString(), RestHelper.throwableStackToString(e));
			}
		}

		logEventCommit(container);
	}

	/**
	 * A commit counts as partial when it holds fewer items than the threshold; a 10-item syslog
	 * container with a threshold of 100 counts as partial.
	 */
	private void logEventCommit(final EventItemContainer container) {
		super.updateRelativeStat(STAT_NAME_EVENT_COUNT, container.items.size());
		super.updateRelativeStat(STAT_NAME_COMMIT_COUNT, 1);
		if (container.items.size() < state.itemCountCommitThreshold) {
			super.updateRelativeStat(STAT_NAME_PARTIAL_COMMIT_COUNT, 1);
		}

		getLogger().fineFmt("[%d] Stored/indexed %d events for container %s", Thread.currentThread().getId(),
				container.items.size(), container.id);
	}

	@Override
	public void onGet(RestOperation get) {
		// The body is set under the same lock used for container swaps.
		synchronized (state) {
			get.setBody(state);
		}

		get.complete();
	}

	@Override
	public void onPatch(RestOperation patch) {
		EventAnalysisTaskState taskBody = patch.getTypedBody(EventAnalysisTaskState.class);
		if (taskBody.eventAggregationReference != null && taskBody.histograms != null
				&& taskBody.histograms.size() > 0) {
			onAnalysisPatch(patch, taskBody);
			return;
		}

		EventAggregationState body = patch.getTypedBody(EventAggregationState.class);
		if (body.status != null && body.status == Status.CANCEL_REQUESTED) {
			onCancelRequestedPatch(patch, body);
			return;
		}
		if (body.status != null && body.status == Status.CANCELED) {
			// The store reference is cleared in this final step of cancellation, after the store
			// has been deleted and unregistered.
			state.eventItemStoreReference = null;
			state.status = body.status;
			EventAggregationTaskCollectionWorker.sendUpdateToTCW(this, state.selfLink, body);
			completePatch(patch, body, state);
			return;
		}

		// A status must be present along with the expiration. Only containers created after this
		// use the new value; the current active container keeps its expiration.
		if (body.status != null && body.eventExpirationMicros != null) {
		    //update state with new expiration
		    state.eventExpirationMicros = body.eventExpirationMicros;
		    //propagate down to TCW
		    EventAggregationTaskCollectionWorker.sendUpdateToTCW(this, state.selfLink, body);
		    completePatch(patch, body, state);

		    //expire indexed vals if needed
		    if (this.expirationQueryTimerObject != null) {
                getLogger().fineFmt("rescheduling timer task for deleting index with new eventExpirationTime %s",
                        state.eventExpirationMicros);

                super.cancelTask(expirationQueryTimerObject);
                scheduleEventExpirationQuery();
		    }
			return;
		}

		RestCollectionMergeResult<EventItemContainer> deserializedMergedResult = getMergedResultFromRequestBody(
				patch.getBodyAsString());

		// Compares item counts. Fewer client items than storage items means deletion; equal counts
		// mean a position-by-position update; more client items is rejected.
		if (deserializedMergedResult.clientState != null && deserializedMergedResult.storageState != null) {
			if (deserializedMergedResult.clientState.items
					.size() < deserializedMergedResult.storageState.items.size()) {
				deleteIndexFromMergedCollectionState(deserializedMergedResult);
			} else if (deserializedMergedResult.clientState.items
					.size() == deserializedMergedResult.storageState.items.size()) {
				updateIndexFromMergedCollectionState(deserializedMergedResult);
			} else {
				patch.fail(
						new IllegalStateException(String.format("not supported EventItemContainer %s update in EAW %s",
								deserializedMergedResult.clientState.id, this.getSelfLink())));
			}

			return;
		}

		// Thrown from the handler for a body that matches none of the shapes above.
		throw new IllegalStateException("not supported");
	}

	/**
	 * Computes keys for both containers the same way commitToIndex does, and deletes from the
	 * index every storage key missing from the client list. With 3 client items and 5 storage
	 * items, 2 documents are deleted, and the log reports 5 − 3 = 2. The contains lookup is
	 * linear, so the cost is storage size times client size.
	 */
	private void deleteIndexFromMergedCollectionState(
			RestCollectionMergeResult<EventItemContainer> eventItemContainerDeleteState) {
		List<String> clientKeysList = getKeysFromEventItemContainer(eventItemContainerDeleteState.clientState);
		List<String> storageKeyList = getKeysFromEventItemContainer(eventItemContainerDeleteState.storageState);

		for (int i = 0; i < storageKeyList.size(); i++) {
			String storageKey = storageKeyList.get(i);
			if (!clientKeysList.contains(storageKey)) {
				LuceneIndex idx = this.index;
				if (idx == null) {
					getLogger().warningFmt("Aborting commit for delete, index null");
					return;
				}

				try {
					idx.deleteDoc(storageKey);
				} catch (Exception e) {
					getLogger().warningFmt("failure deleting event  with key %s: %s", storageKey,
							RestHelper.throwableStackToString(e));
				}
			}
		}

		getLogger().fineFmt("[%d] deleted %d events from container %s", Thread.currentThread().getId(),
				storageKeyList.size() - clientKeysList.size(), eventItemContainerDeleteState.storageState.id);
	}

	/**
	 * As a side effect, each item is replaced in the list by its parsed JsonObject.
	 */
	private List<String> getKeysFromEventItemContainer(EventItemContainer container) {
		List<String> keysList = new ArrayList<String>();

		for (int i = 0; i < container.items.size(); i++) {
			Object itemObject = container.items.get(i);
			JsonObject obj = convertToJsonObject(container, i, itemObject);
			String keyString = itemObject instanceof String ? (String) itemObject : obj.toString();
			keysList.add(keyString);
		}

		return keysList;
	}

	/**
	 * The body is parsed by hand, and its clientState and storageState members are each
	 * deserialized as an EventItemContainer.
	 */
	private RestCollectionMergeResult<EventItemContainer> getMergedResultFromRequestBody(String bodyString) {
		RestCollectionMergeResult<EventItemContainer> result = new RestCollectionMergeResult<EventItemContainer>();
		JsonElement element = new JsonParser().parse(bodyString);
		JsonObject parsed = element.getAsJsonObject();

		JsonElement clientState = parsed.get("clientState");
		JsonElement storageState = parsed.get("storageState");

		result.clientState = RestOperation.fromJson(clientState, EventItemContainer.class);
		result.storageState = RestOperation.fromJson(storageState, EventItemContainer.class);
		return result;
	}

	/**
	 * Pairs old and new items by position, deleting the old key and adding the new document under
	 * the new key. It relies on the caller having checked that both containers hold the same
	 * number of items.
	 */
	private void updateIndexFromMergedCollectionState(
			RestCollectionMergeResult<EventItemContainer> eventItemContainerUpdateState) {
		EventItemContainer newContainer = eventItemContainerUpdateState.clientState;
		EventItemContainer oldContainer = eventItemContainerUpdateState.storageState;

		for (int i = 0; i < oldContainer.items.size(); i++) {
			Object oldRawItem = oldContainer.items.get(i);
			Object newRawItem = newContainer.items.get(i);
			JsonObject newObject = convertToJsonObject(newContainer, i, newRawItem);
			JsonObject oldObject = convertToJsonObject(oldContainer, i, oldRawItem);
			String oldKey = oldRawItem instanceof String ? (String) oldRawItem : oldObject.toString();
			LuceneIndex idx = this.index;
			if (idx == null) {
				getLogger().warningFmt("Aborting commit for update, index null");
				return;
			}

			try {
				String newKey = newRawItem instanceof String ? (String) newRawItem : newObject.toString();
				idx.deleteDoc(oldKey);
				idx.addDoc(newKey, newObject);
			} catch (Exception e) {
				getLogger().warningFmt("failure updating event %s with %s: %s", oldObject.toString(),
						newObject.toString(), RestHelper.throwableStackToString(e));
			}
		}

		getLogger().fineFmt("[%d] updated %d events from container %s", Thread.currentThread().getId(),
				oldContainer.items.size(), oldContainer.id);
	}

	/**
	 * Runs cleanup first, which closes the index, stops polling and stops the listener, and then
	 * completes the patch. If a store exists, it is deleted, and on success or failure the store
	 * worker is unregistered and a CANCELED patch is sent to self, which onPatch handles by
	 * clearing the store reference.
	 */
	private void onCancelRequestedPatch(final RestOperation patch, final EventAggregationState body) {
		cleanup();
		completePatch(patch, body, state);
		getLogger().fineFmt("cancel %s", RestOperation.toJson(state));
		if (state.eventItemStoreReference == null) {
			return;
		}
		super.sendDelete(RestOperation.create().setUri(makeLocalUri(this.state.eventItemStoreReference.link))
				.setCompletion(new RestRequestCompletion() {
					@Override
					public void completed(RestOperation operation) {
						selfPatch();
					}

					@Override
					public void failed(Exception ex, RestOperation operation) {
						getLogger().warning(RestHelper.throwableStackToString(ex));
						selfPatch();
					}

					// Both outcomes of the delete go through this path, so the worker always
					// receives the CANCELED patch.
					private void selfPatch() {
						unregisterEventItemStore();
						EventAggregationState patchBody = new EventAggregationState();
						patchBody.status = Status.CANCELED;
						sendPatch(RestOperation.create().setBody(patchBody).setUri(getUri()));
					}
				}));
	}

	/**
	 * Unregisters the same local path that onStartupPost registered.
	 */
	private void unregisterEventItemStore() {
		String containerPath = this.makeLocalUri(this.state.eventItemStoreReference.link).getPath();
		getLogger().fineFmt("unregister %s", containerPath);
		getServer().unRegisterWorker(containerPath);
	}

	/**
	 * Validates the task, then either handles a cancel or records the task and replies 202 before
	 * any analysis. With an index it queries the index and pushes metadata; otherwise it snapshots
	 * the active items and loads the stored containers. Results arrive later as PATCHes to the
	 * task's selfLink.
	 */
	private void onAnalysisPatch(RestOperation patch, final EventAnalysisTaskState body) {
		EventAnalysisTaskState.validate(body);

		if (body.status == Status.CANCEL_REQUESTED) {
			// When the map is empty, the request body itself is replied to as CANCELED; otherwise
			// the removed entry is used, and a missing id yields null and the "already cancelled"
			// reply.
			EventAnalysisTaskState active = !state.activeAnalysisTasks.isEmpty() ? state.activeAnalysisTasks.remove(body.id) : body;

			if (active != null) {
				getLogger().warningFmt("Analysis task %s is being cancelled", body.id);
				active.status = Status.CANCELED;
				patch.setBody(active).complete();
			} else {
				getLogger().infoFmt("Analysis task %s already cancelled", body.id);
				patch.complete();
			}
			return;
		}

		// The first histogram alone decides whether the task is relative to now.
		if (body.histograms.get(0).isRelativeToNow) {
			// analyze updates until canceled
			body.status = Status.STARTED;
			if (state.activeAnalysisTasks.containsKey(body.id)) {
				throw new IllegalArgumentException(
						String.format("Duplicate request for already running analysis task %s", body.id));
			}
		}

		// A task that is not relative to now simply replaces any existing entry with the same id.
		state.activeAnalysisTasks.put(body.id, body);
		patch.setStatusCode(202).complete();

		if (state.isIndexingRequired) {
		    queryIndex(body);
	        patchAnalysisTaskWithMetadata(body);
		    return;
		}

		// The items are copied under the lock, so later adds or swaps do not change the snapshot.
		EventItemContainer cacheOfActive = new EventItemContainer();
		synchronized (state) {
			cacheOfActive.items.addAll(state.activeContainer.items);
		}

		loadAndProcessStoredEvents(body, cacheOfActive);
	}

	/**
	 * Computes a threshold of now minus the expiration, in milliseconds, and deletes every indexed
	 * document whose eventConversionDateTime is at or before it. For a one-hour expiration the
	 * threshold is (now − 3,600,000,000 µs) / 1000. The finally block reschedules with the current
	 * state value, whatever the outcome.
	 */
	private void queryForExpiredEvents(final long eventExpirationMicros) {
		try {
			long nowMicros = RestHelper.getNowMicrosUtc();
			long expirationThresholdMillis = TimeUnit.MICROSECONDS.toMillis(nowMicros - eventExpirationMicros);
			String fb = ODataFilterBuilder
					.create()
					.field("eventConversionDateTime")
					.le()
					.dateTimeOffsetWithMillis(expirationThresholdMillis)
					.build();

			LuceneIndex idx = this.index;
			// Returning here still triggers the reschedule, which does nothing once the index is
			// null.
			if (idx == null) {
			    return;
			}

			idx.deleteByQuery(fb, null);
			super.updateRelativeStat(STAT_NAME_EXPIRED_EVENT_QUERY_EXECUTION_COUNT, 1);
		} catch (Throwable e) {
			getLogger().warning(RestHelper.throwableStackToString(e));
		} finally {
		    //re-schedule expiration query
		    scheduleEventExpirationQuery();
		}
	}

	/**
	 * Reads the document count into metadata and always reschedules the metadata query, which
	 * stops once the index is null.
	 */
	private void queryForIndexMetadata() {
		LuceneIndex idx = this.index;
		if (idx == null) {
		    return;
		}

		try {
			this.metadata.totalEventCount = idx.getTotalDocumentCount();
		} catch (Throwable e) {
			getLogger().warning(RestHelper.throwableStackToString(e));
		} finally {
		    //re-schedule metadata query
		    scheduleIndexMetadataQuery();
		}
	}

	/**
	 * remainingHistograms starts at the histogram count, and each histogram gets a counter of its
	 * remaining bins. Every bin is queried in its own zero-delay task. Tasks that are relative to
	 * now and STARTED are queried again after 500 ms using cloneAnalysisTaskState.
	 */
	private void queryIndex(final EventAnalysisTaskState body) {
		final AtomicInteger remainingHistograms = new AtomicInteger();
		remainingHistograms.set(body.histograms.size());

		final EventAnalysisTaskState cloneAnalysisTaskState = RestHelper.copy(body);
		for (final EventPropertyTimeHistogram histogram : body.histograms) {
			// A histogram with an empty filter reports the whole task finished and returns,
			// without querying later histograms or scheduling a re-run.
			if (histogram.eventFilter == null || histogram.eventFilter.isEmpty()) {
			    //TODO: support empty eventfilter (select * ?)
				patchAnalysisTask(body, true);
			    return;
			}
			initializeHistogram(histogram, body);
			// All bins of this histogram share this counter, which checkQueryFinishedAndPatch
			// decrements.
			final AtomicInteger remainingBins = new AtomicInteger();
			remainingBins.set(histogram.bins.size());

			for (final EventPropertyHistogramBin bin : histogram.bins) {
				scheduleTaskOnce(new Runnable() {
					@Override
					public void run() {
						queryPerHistogramBin(body, histogram, bin, remainingBins, remainingHistograms);
					}
				}, 0);
			}
		}

		if (body.histograms.get(0).isRelativeToNow && body.status == Status.STARTED) {
			scheduleTaskOnce(new Runnable() {
					@Override
					public void run() {
						queryIndex(cloneAnalysisTaskState);
					}
				}, 500);
		}
	}

	/**
	 * Builds a filter of the timestamp within the bin's bounds ANDed with the histogram filter,
	 * and fetches one page from the index starting at the bin's updateCount. The page is posted to
	 * the store as a container that expires in one hour. On completion it records a result
	 * reference, reports progress and fetches the next page unless the bin is complete.
	 */
	private void queryPerHistogramBin(final EventAnalysisTaskState body, final EventPropertyTimeHistogram histogram,
			final EventPropertyHistogramBin bin, final AtomicInteger remainingBins, final AtomicInteger remainingHistograms) {
	    try {
	        // Microseconds are truncated to milliseconds, so 5,000,999 µs becomes 5,000 ms.
	        long lowerBoundMillisUtc = TimeUnit.MILLISECONDS.convert(bin.lowerBoundMicrosUtc, TimeUnit.MICROSECONDS);
	        long upperBoundMillisUtc = TimeUnit.MILLISECONDS.convert(bin.upperBoundMicrosUtc, TimeUnit.MICROSECONDS);
	        String fb = ODataFilterBuilder
	                .create()
	                .lparen()
	                .field(histogram.timestampEventProperty).ge()
	                .dateTimeOffsetWithMillis(lowerBoundMillisUtc)
	                .and()
	                .field(histogram.timestampEventProperty).le()
	                .dateTimeOffsetWithMillis(upperBoundMillisUtc)
	                .rparen()
	                .and()
	                .lparen()
	                .field(histogram.eventFilter)
	                .rparen()
	                .build();

	        // updateCount is the number of documents already fetched for this bin, and it serves
	        // as the search offset.
	        long currentDocumentIndex = bin.updateCount;
	        if (body.status == Status.CANCELED) {
	            // cancellation in mid-query, stop querying this bin
	            super.updateRelativeStat(STAT_NAME_ANALYSIS_TASK_PARTIAL_QUERY_CANCEL_COUNT, 1);
	            return;
	        }

	        String orderBy = (histogram.orderByEventProperty == null ?
	                histogram.timestampEventProperty : histogram.orderByEventProperty);

	        // With a threshold of 100 and maxResultCount 20 the page size is 20; with
	        // maxResultCount null or 0 it is 100.
	        int requestedCount = (int) state.itemCountCommitThreshold;
	        if (histogram.maxResultCount != null) {
	            int maxCount = histogram.maxResultCount.intValue();
	            if (maxCount > 0) {
	                requestedCount = Math.min(maxCount, requestedCount);
	            }
	        }

	        List<String> keys = index.search(fb, requestedCount, (int) currentDocumentIndex, orderBy);

	        // A non-empty page advances the bin's offset by the page size.
	        if (!keys.isEmpty()) {
	            synchronized (body) {
	                bin.lastUpdateTimeMicrosUtc = RestHelper.getNowMicrosUtc();
	                bin.updateCount += keys.size();
	            }
	        } else if (currentDocumentIndex == 0) {
	            // zero documents found
	            checkQueryFinishedAndPatch(true, body, remainingBins, remainingHistograms);
	            return;
	        }

	        // An empty later page adds nothing here but still goes on to post an empty container
	        // and then completes.
	        synchronized(body) {
	            histogram.totalEventCount += keys.size();
	            histogram.lastUpdateMicros = Math.max(bin.lastUpdateTimeMicrosUtc, histogram.lastUpdateMicros);
	        }

	        // totalEventCount counts across all bins of the histogram. With maxResultCount 50 and
	        // pages of 20, the totals run 20, 40, 60, so the third page completes the bin.
	        final boolean isQueryComplete = histogram.maxResultCount == null ? keys.isEmpty()
                        : keys.size() == 0 || histogram.totalEventCount >= histogram.maxResultCount;

	        EventItemContainer c = new EventItemContainer();
	        // expiration set to 1hr
	        c.expirationMicros = RestHelper.getNowMicrosUtc() + TimeUnit.MICROSECONDS.convert(1, TimeUnit.HOURS);
	        c.lastUpdateMicros = RestHelper.getNowMicrosUtc();

	        for (String elem : keys) {
	            c.items.add(elem);
	        }
	        synchronized(body) {
                // The list is created under the task lock, the same lock the completion holds when
                // appending to it.
                if (bin.resultReferences == null) {
                    bin.resultReferences = new ArrayList<>();
                }
            }

	        RestOperation commitPost = RestOperation.create().setBody(c)
	                .setUri(makeLocalUri(state.eventItemStoreReference.link))
	                .setCompletion(new RestRequestCompletion() {
	                    @Override
	                    public void completed(RestOperation operation) {
	                        // The store's reply is read only for its selfLink, which the result
	                        // reference points to.
	                        RestWorkerState rsp = operation.getTypedBody(RestWorkerState.class);
	                        if (keys.size() > 0) {
	                            synchronized(body) {
	                                // The first and last keys are parsed as EventItem to take
	                                // their eventConversionDateTime values, which are stored as
	                                // the page's range.
	                                EventItem firstEventItem = RestOperation.create().setBody(keys.get(0)).getTypedBody(EventItem.class);
	                                EventItem lastEventItem = RestOperation.create().setBody(keys.get(keys.size() - 1)).getTypedBody(EventItem.class);
	                                try {
	                                    bin.resultReferences.add(new EventAggregationRestReference(rsp.selfLink,
	                                            firstEventItem.eventConversionDateTime, lastEventItem.eventConversionDateTime, keys.size()));
	                                } catch (Throwable e) {
	                                    getLogger().warning(RestHelper.throwableStackToString(e));
	                                }
	                            }
	                        }

	                        // Progress is reported once per page, before the next page is
	                        // requested.
	                        checkQueryFinishedAndPatch(isQueryComplete, body, remainingBins, remainingHistograms);

	                        if (isQueryComplete) {
	                            // complete, not need to fire up another query to check
	                            return;
	                        }

	                        // maxResultCount not hit, so run query again
	                        queryPerHistogramBin(body, histogram, bin, remainingBins, remainingHistograms);

	                    }

	                    @Override
	                    public void failed(Exception ex, RestOperation operation) {
	                        // A failed store post marks the whole task FAILED and sends a progress
	                        // patch.
	                        body.errorMessage = String.format("Persisting query results failed with: %s", RestHelper.throwableStackToString(ex));
	                        body.status = Status.FAILED;
	                        getLogger().warning(body.errorMessage);
	                        patchAnalysisTask(body, false);
	                    }
	                });

	        sendPost(commitPost);
	    } catch (Exception e) {
	        body.errorMessage = String.format("Index query failed with: %s", RestHelper.throwableStackToString(e));
	        body.status = Status.FAILED;
	        patchAnalysisTask(body, false);
	    }
	}

	/**
	 * An incomplete bin sends a progress patch. A completed bin decrements its histogram's bin
	 * counter and sends a progress patch while bins remain. The last bin of a histogram decrements
	 * the histogram counter, and only the last histogram sends the finished patch. For two
	 * histograms of 3 bins each, bin counters fall 2, 1, 0, the histogram counter falls from 2 to
	 * 1 with no patch, and the finish comes when the second histogram reaches 0.
	 */
	private void checkQueryFinishedAndPatch(boolean isBinQueryComplete, EventAnalysisTaskState body, AtomicInteger remainingBins, AtomicInteger remainingHistograms) {
	    int remaining = 0;
        if (!isBinQueryComplete) {
            patchAnalysisTask(body, false);
            return;
        }

        remaining = remainingBins.decrementAndGet();
        if (remaining > 0) {
            patchAnalysisTask(body, false);
            return;
        }

        remaining = remainingHistograms.decrementAndGet();
        if (remaining > 0) {
            return;
        }

        patchAnalysisTask(body, true);
    }

    /**
     * Only tasks that are not relative to now become FINISHED and leave the active map; relative
     * tasks stay active. A patch is sent in every case.
     */
    private void patchAnalysisTask(EventAnalysisTaskState body, boolean isFinished) {
        synchronized (body) {
            if (isFinished && !body.histograms.get(0).isRelativeToNow) {
                body.status = Status.FINISHED;
                state.activeAnalysisTasks.remove(body.id);
            }
        }
        patchAnalysisTaskWithMetadata(body);
    }

    /**
     * Fetches the stored container collection and adds the active snapshot to it. If the fetch
     * fails, only the snapshot is processed.
     */
    private void loadAndProcessStoredEvents(final EventAnalysisTaskState body, final EventItemContainer cacheOfActive) {
		RestOperation get = RestOperation.create()
				.setBasicAuthorization("admin", "")
				.setUri(state.eventItemStoreReference.link).setCompletion(new RestRequestCompletion() {
					@Override
					public void completed(RestOperation operation) {
						EventContainerCollectionState rsp = operation
								.getTypedBody(EventContainerCollectionState.class);
						// The in-memory snapshot is added after the stored containers.
						rsp.items.add(cacheOfActive);
						processStoredEvents(body, rsp);
					}

					@Override
					public void failed(Exception ex, RestOperation operation) {
						getLogger().severeFmt(
								"Failure getting persisted event containers, using in memory events only:%s",
								RestHelper.throwableStackToString(ex));
						EventContainerCollectionState rsp = new EventContainerCollectionState();
						rsp.items = new ArrayList<>();
						rsp.items.add(cacheOfActive);
						processStoredEvents(body, rsp);
					}
				});

		sendGet(get);
	}

	/**
	 * A task that is not relative to now is marked FINISHED before the pass, because this single
	 * pass is all the processing it gets. Every container is fed through every histogram, matches
	 * are collected across all containers, and one PATCH carries the result.
	 */
	private void processStoredEvents(EventAnalysisTaskState body, EventContainerCollectionState containers) {
		if (!body.histograms.get(0).isRelativeToNow) {
			body.status = Status.FINISHED;
		}

		List<Object> filteredEvents = null;
		if (body.collectFilteredEvents) {
			filteredEvents = new ArrayList<Object>();
		}

		long total = 0;
		for (EventItemContainer c : containers.items) {
			total += c.items.size();
			for (EventPropertyTimeHistogram h : body.histograms) {
				populateHistogramFromEventAggregatorResponse(c, h, filteredEvents, body);
			}
		}

		getLogger().infoFmt("%d items found active or in storage, for task %s", total, body.selfLink);

		if (body.collectFilteredEvents) {
			// A new list is built from the collected matches.
			body.filteredEvents = new ArrayList<Object>(filteredEvents);
		}

		RestOperation patchAnalysisTask = RestOperation.create()
				.setUri(makeLocalUri(body.selfLink))
				.setBody(body);

		sendPatch(patchAnalysisTask);
	}

	/**
	 * Analyze events in the context of any currently running analysis tasks.
	 * @param events
	 */
	private void analyzeEventForActiveAnalysisTasks(List<Object> events) {
		if (state.activeAnalysisTasks.isEmpty()) {
			return;
		}

		if (state.isIndexingRequired) {
		    //do not do anything here, indexed events are analyzed through index queries
		    return;
		}

		EventItemContainer container = new EventItemContainer();
		container.items = events;

		for (EventAnalysisTaskState activeTask : state.activeAnalysisTasks.values()) {
			boolean updated = false;
			List<Object> filteredEvents = null;
			if (activeTask.collectFilteredEvents) {
				filteredEvents = new ArrayList<Object>();
			}
			for (EventPropertyTimeHistogram h : activeTask.histograms) {
				if (populateHistogramFromEventAggregatorResponse(container, h, filteredEvents, activeTask)) {
					updated = true;
				}
			}

			if (!updated) {
				continue;
			}

			if (activeTask.collectFilteredEvents) {
				// filteredEvents is replaced with this batch's matches, not appended to.
				activeTask.filteredEvents = filteredEvents;
			}

			RestOperation patchAnalysisTask = RestOperation.create()
					.setUri(makeLocalUri(activeTask.selfLink))
					.setBody(activeTask);

			sendPatch(patchAnalysisTask);
		}
	}

	/**
	 * Builds the poll template. An https source that is not local gets a signed operation; a local
	 * https source gets a plain operation and its reference is rewritten to the local URI; any
	 * other scheme gets a plain operation. The body is a collection with an empty items list.
	 */
	private void startEventSourcePolling() {
		eventSourcePutTemplate = null;

		if ("https".equals(state.eventSourceReference.link.getScheme())) {
			int port = state.eventSourceReference.link.getPort();
			// A URI without a port reports -1, which is passed as null.
			if (!RestHelper.isLocalHost(state.eventSourceReference.link.getHost(), port < 0 ? null : port)) {
				eventSourcePutTemplate = RestOperation.createSigned();
			} else {
				eventSourcePutTemplate = RestOperation.create();
				state.eventSourceReference = new RestReference(makeLocalUri(state.eventSourceReference.link));
			}
		} else {
			eventSourcePutTemplate = RestOperation.create();
		}

		eventSourcePutTemplate.setMethod(RestOperation.RestMethod.PUT);
		eventSourcePutTemplate.setUri(state.eventSourceReference.link);

		PutEmptyCollectionBody body = new PutEmptyCollectionBody();
		body.items = new ArrayList<>();
		eventSourcePutTemplate.setBody(body);
		eventSourcePutTemplate.setCompletion(new RestRequestCompletion() {
			@Override
			public void completed(RestOperation operation) {
				// The source's reply is forwarded unchanged as a PUT to this worker, so handlePut
				// processes it.
				RestOperation selfPut = RestOperation.create()
						.setUri(getUri())
						.setBody(operation.getBodyAsString());
				sendPut(selfPut);
				// Success and failure both call scheduleEventSourcePolling again, and each call
				// replaces the stored task handle.
				scheduleEventSourcePolling();
			}

			@Override
			public void failed(Exception ex, RestOperation operation) {
				getLogger().warning(RestHelper.throwableStackToString(ex));
				scheduleEventSourcePolling();
			}
		});

		scheduleEventSourcePolling();
	}

	/**
	 * The stat is counted per scheduling, and the handle is stored so cleanup can cancel it; the
	 * interval is cast to int.
	 */
	private void scheduleEventSourcePolling() {
		super.updateRelativeStat(STAT_NAME_EVENT_SOURCE_PUT_COUNT, 1);
		eventSourcePollingTask = scheduleTask(new Runnable() {
			@Override
			public void run() {
				sendRequest(eventSourcePutTemplate);
			}
		}, true, (int)state.eventSourcePollingIntervalMillis, 0, 1);
	}

	/**
	 * Runs under the histogram's lock. The window runs from the first bin's lower bound to the
	 * last bin's upper bound. A numeric timestamp is taken as microseconds; a string timestamp is
	 * parsed with timestampFormat and multiplied by 1000. Events missing either property, with a
	 * zero or out-of-window timestamp, or failing the filter are skipped. The method returns true
	 * when any event was counted.
	 */
	protected boolean populateHistogramFromEventAggregatorResponse(EventItemContainer container,
			EventPropertyTimeHistogram histogram, List<Object> filteredEvents, EventAnalysisTaskState state) {
		synchronized (histogram) {
			EventExpressionParser eventFilter = initializeHistogram(histogram, state);

			long initialEventCount = histogram.totalEventCount;

			long lowerBoundMicrosUtc = histogram.bins.get(0).lowerBoundMicrosUtc;
			long upperBoundMicrosUtc = histogram.bins.get(histogram.bins.size() - 1).upperBoundMicrosUtc;
			long timeSpanPerBinMicroSeconds = histogram.timeBase.getBinTimeSpanUsec();

			for (int i = 0; i < container.items.size(); i++) {
				Object rawItem = container.items.get(i);
				JsonObject o = convertToJsonObject(container, i, rawItem);

				JsonElement sourceProp = o.get(histogram.sourceEventProperty);
				JsonElement timeProp = o.get(histogram.timestampEventProperty);
				if (sourceProp == null || timeProp == null) {
					continue;
				}

				double v = sourceProp.getAsDouble();
				long timestampMicrosUtc = 0;

				if (timeProp.getAsJsonPrimitive().isNumber()) {
					timestampMicrosUtc = timeProp.getAsLong();
				} else if (histogram.timestampFormat != null && !histogram.timestampFormat.isEmpty()) {
					timestampMicrosUtc = histogram.timeBase
							.getTimestampMillisecsUtc(timeProp.getAsString(), histogram.timestampFormat) * 1000;
				}

				// A zero timestamp means the value was a string and no format was set.
				if (timestampMicrosUtc == 0 || timestampMicrosUtc < lowerBoundMicrosUtc
						|| timestampMicrosUtc > upperBoundMicrosUtc) {
					continue;
				}

				if (eventFilter != null && !eventFilter.eval(o)) {
					continue;
				}

				if (filteredEvents != null) {
					filteredEvents.add(o.toString());
				}

				// With a lower bound of 1,000,000 µs, bins of 10,000,000 µs and a timestamp of
				// 35,000,000 µs, the index is 34,000,000 / 10,000,000 = 3.
				int binIndex = (int) ((timestampMicrosUtc - lowerBoundMicrosUtc) / timeSpanPerBinMicroSeconds);
				EventPropertyHistogramBin bin = histogram.bins.get(binIndex);
				bin.updateCount++;
				histogram.totalEventCount++;

				// totalValue is kept in every mode so that AVERAGE can be computed after the loop.
				bin.totalValue += v;
				switch (histogram.mode) {
				case SUM:
					bin.currentValue += v;
					break;
				case MAX:
					bin.currentValue = Math.max(bin.currentValue, v);
					break;
				case MIN:
					// The first event sets the minimum, so the bin's initial zero is never
					// compared against.
					if (bin.updateCount == 1) {
						bin.currentValue = v;
					} else {
						bin.currentValue = Math.min(bin.currentValue, v);
					}
					break;
				case SINGLE:
					// SINGLE keeps the value of the event whose timestamp is at least the bin's
					// last recorded one; on a tie, the later item wins.
					if (timestampMicrosUtc >= bin.lastUpdateTimeMicrosUtc) {
						bin.currentValue = v;
					}
					break;
				default:
					break;
				}

				// Set after every counted event in every mode, so SINGLE compares against the
				// timestamp of the most recently processed event.
				bin.lastUpdateTimeMicrosUtc = timestampMicrosUtc;
			}

			// Averages are recomputed for every bin that has events; a totalValue of 30 over 4
			// updates gives 7.5.
			if (histogram.mode == HistogramMode.AVERAGE) {
				for (EventPropertyHistogramBin bin : histogram.bins) {
					if (bin.updateCount == 0) {
						continue;
					}
					bin.currentValue = bin.totalValue / bin.updateCount;
				}
			}

			return initialEventCount != histogram.totalEventCount;
		}
	}

	/**
	 * Validates the histogram; if it is invalid, the task is set to CANCELED, patched, and the
	 * exception is rethrown. It then builds the bins, slides the window for relative histograms
	 * and derives the order-by property. With indexing it returns no parser; otherwise it returns
	 * a cached OData parser, built once.
	 */
	private EventExpressionParser initializeHistogram(EventPropertyTimeHistogram histogram,
			EventAnalysisTaskState state) {
		try {
			EventPropertyTimeHistogram.validate(histogram, state);
		} catch (IllegalArgumentException e) {
			state.status = Status.CANCELED;
			patchAnalysisTask(state, false);
			throw e;
		}
		createHistogramBins(histogram);
		if (histogram.isRelativeToNow) {
			updateRelativeHistogramTimeWindow(histogram);
		}

		if (histogram.isOrderedAscending != null) {
			histogram.hasDescendingOrderedURIs = !histogram.isOrderedAscending.booleanValue();
			if (histogram.orderByEventProperty == null || histogram.orderByEventProperty.isEmpty()) {
				histogram.orderByEventProperty = ("eventConversionDateTime");
			} else {
				// Only the first token is kept, so "  time asc" becomes "time"; because of this,
				// later calls never pile up a second " desc".
				histogram.orderByEventProperty = histogram.orderByEventProperty.trim().split("\\s+")[0];
			}

			if (!histogram.isOrderedAscending.booleanValue()) {
				histogram.orderByEventProperty = histogram.orderByEventProperty + " desc";
			}
		}

		if (this.state.isIndexingRequired) {
		    //no parser is needed, lucene engine does filtering and evaluation
		    return null;
		}

		EventExpressionParser eventFilter = histogram.cachedParser;
		if (eventFilter == null && histogram.selectionQueryType == SelectionQueryType.ODATA
				&& histogram.eventFilter != null && !histogram.eventFilter.isEmpty()) {
			eventFilter = new EventExpressionParser(histogram.eventFilter);
			histogram.cachedParser = eventFilter;
		}
		return eventFilter;
	}

	/**
	 * Parses a string or map item once and writes the JsonObject back into the same list slot, so
	 * later passes skip parsing; the container's list must therefore be mutable.
	 */
	private JsonObject convertToJsonObject(EventItemContainer container, int i, Object rawItem) {
		JsonObject o = null;
		if (rawItem instanceof JsonObject) {
			o = (JsonObject) rawItem;
		} else if (rawItem instanceof String) {
			JsonElement e = new JsonParser().parse((String) rawItem);
			o = e.getAsJsonObject();
			container.items.set(i, o);
		} else {
			// items read back from JSON (PUT bodies, stored containers) are maps
			o = RestOperation.toJsonTree(rawItem).getAsJsonObject();
			container.items.set(i, o);
		}
		return o;
	}

	/**
	 * Works from now plus one second. While that is still before the last bin's upper bound,
	 * nothing changes. Otherwise the bins are rebuilt to end at that time, and counts and values
	 * are copied from old bins whose lower bound matches exactly. shift is used only for logging.
	 */
	private void updateRelativeHistogramTimeWindow(EventPropertyTimeHistogram histogram) {
		long now = RestHelper.getNowMicrosUtc() + TimeUnit.SECONDS.toMicros(1);
		if (now < histogram.bins.get(histogram.bins.size() - 1).upperBoundMicrosUtc) {
			return;
		}

		List<EventPropertyHistogramBin> oldBins = histogram.bins;
		// Clearing the bins forces createHistogramBins to rebuild, since it returns early when the
		// bin count already matches.
		histogram.bins = null;

		histogram.timeUpperBoundMicrosUtc = now;
		createHistogramBins(histogram);

		// align intervals. Calculate overlap between old and new intervals.
		long shift = (histogram.bins.get(0).lowerBoundMicrosUtc - oldBins.get(0).lowerBoundMicrosUtc)
				/ histogram.timeBase.getBinTimeSpanUsec();

		if (shift >= histogram.nBins) {
			getLogger().fineFmt(
					"Time window shifted beyond overlap with existing histogram (%s), time delta (millis) is %d",
					histogram.id, (shift * histogram.timeBase.getBinTimeSpanUsec()) / 1000);
		} else {
			getLogger().finestFmt("Adjusting bins for histogram %s, shift is %d", histogram.id, shift);
		}

		long totalCount = 0;
		// Each new bin is compared with every old bin, which costs nBins squared.
		for (int i = 0; i < histogram.nBins; i++) {
			// carry over values of old bins that match a new bin's lower bound
			for (int k = 0; k < oldBins.size(); k++) {
				EventPropertyHistogramBin newBin = histogram.bins.get(i);
				EventPropertyHistogramBin oldBin = oldBins.get(k);
				if (newBin.lowerBoundMicrosUtc != oldBin.lowerBoundMicrosUtc) {
					continue;
				}

				newBin.currentValue = oldBin.currentValue;
				newBin.totalValue = oldBin.totalValue;
				newBin.lastUpdateTimeMicrosUtc = oldBin.lastUpdateTimeMicrosUtc;
				newBin.updateCount = oldBin.updateCount;
				totalCount += newBin.updateCount;
			}
		}

		// The total is recomputed from the copied bins only, so events in bins that slid out of
		// the window are dropped.
		histogram.totalEventCount = totalCount;
	}

	/**
	 * Creates the timebase once from the duration and bin count; on first creation, a relative
	 * histogram's upper bound is set to now. Bins are contiguous and inclusive at both ends: with
	 * a lower bound of 0 and bins of 10 µs they are [0,9], [10,19] and so on. A single bin spans
	 * the whole window ending at the upper bound; with more bins, the bounds come from the
	 * timebase.
	 */
	public void createHistogramBins(EventPropertyTimeHistogram histogram) {
		if (histogram.timeBase == null) {
			histogram.timeBase = new EventTimebase(histogram.durationLength, histogram.durationTimeUnit,
					histogram.nBins);
			if (histogram.isRelativeToNow) {
				histogram.timeUpperBoundMicrosUtc = RestHelper.getNowMicrosUtc();
			}
		}
		if (histogram.bins != null && histogram.bins.size() == histogram.nBins) {
			return;
		}

		long lowerBoundMicrosUtc = 0;
		long upperBoundMicrosUtc = 0;

		if (histogram.nBins == 1) {
			// a single bin spans the whole time window ending at the upper bound
			lowerBoundMicrosUtc = histogram.timeUpperBoundMicrosUtc - histogram.timeBase.getTimeSpanUsec();
			upperBoundMicrosUtc = histogram.timeUpperBoundMicrosUtc;
		} else {
			lowerBoundMicrosUtc = histogram.timeBase.startTime(histogram.timeUpperBoundMicrosUtc);
			upperBoundMicrosUtc = histogram.timeBase.endTime(histogram.timeUpperBoundMicrosUtc);
		}

		long timeSpanPerBinMicroSeconds = histogram.timeBase.getBinTimeSpanUsec();
		// The total is reset because the new bins start empty.
		histogram.totalEventCount = 0;
		histogram.bins = new ArrayList<EventPropertyHistogramBin>();
		for (int i = 0; i < histogram.nBins; i++) {
			EventPropertyHistogramBin bin = new EventPropertyHistogramBin();
			bin.lowerBoundMicrosUtc = lowerBoundMicrosUtc + timeSpanPerBinMicroSeconds * i;
			bin.upperBoundMicrosUtc = lowerBoundMicrosUtc + timeSpanPerBinMicroSeconds * (i + 1) - 1;
			bin.lastUpdateTimeMicrosUtc = 0L;
			histogram.bins.add(bin);
		}

		// The DateTime strings are built only when FINEST logging is on.
		if (getLogger().isLoggable(Level.FINEST)) {
			getLogger().finestFmt("user upper bound: %s, normalized: lower : %s, upper: %s",
					new DateTime(histogram.timeUpperBoundMicrosUtc / 1000).toString(),
					new DateTime(lowerBoundMicrosUtc / 1000).toString(),
					new DateTime(upperBoundMicrosUtc / 1000).toString());
		}
	}

	@Override
	public void onShutdown() {
		// Releases the index, the polling task and the listener before the base class shuts down.
		cleanup();
		super.onShutdown();
	}

	/**
	 * Synchronized on the worker, not on state. It commits and then always closes the index,
	 * cancels polling and stops the listener, nulling each field so a second call finds nothing to
	 * do and timer callbacks see a null index.
	 */
	private synchronized void cleanup() {
		LuceneIndex idx = this.index;
		if (idx != null) {
			try {
				idx.commit();
			} catch (Exception e1) {
				getLogger().warningFmt("Index commit failed: %s", e1);
			} finally {
				try {
					idx.close();
				} catch (Exception e2) {
					getLogger().warningFmt("Index close failed: %s", e2);
				}

				idx = null;
				this.index = null;
			}
		}

		TimerTask t = this.eventSourcePollingTask;
		if (t != null) {
			t.cancel();
			this.eventSourcePollingTask = null;
		}

		if (state.sysLogConfig != null && state.sysLogConfig.tcpListener != null) {
			getLogger().infoFmt("Stopping TCP listener:%s", state.sysLogConfig.tcpListenEndpoint);
			state.sysLogConfig.tcpListener.stop();
			state.sysLogConfig.tcpListener = null;
		}
	}

	/**
	 * Body type for the poll PUT; startEventSourcePolling gives it an empty items list.
	 */
	class PutEmptyCollectionBody extends CollectionState<EventAggregationState> {

	}
}
