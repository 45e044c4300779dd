package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.GossipedResourceUpdate;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Keeps track of updates that have been pushed from peers, but we don't yet
 * have the corresponding worker registered. Once we do, these updates can be
 * applied.
 * 
 */
class FutureUpdatesStore {
	private static final RestLogger LOGGER = new RestLogger(FutureUpdatesStore.class, "");

	/**
	 * These are public and non-final, so changing them affects every store. They are read again
	 * each time a groom is scheduled or run.
	 */
	public static int UPDATE_LIFETIME_SECONDS = 30;
	public static int WORKER_MISSING_WAIT_SECONDS = 300;
	/**
	 * Each is turned into milliseconds through an int cast. 3600 s is 3,600,000 ms, but values
	 * above 2,147,483 s would overflow.
	 */
	public static int COORDINATED_UPDATE_LIFETIME_SECONDS = 3600;

	/**
	 * One resource update that has arrived from a peer.
	 *
	 * Note it might also be subject to a coordinated update, in which case it
	 * will have a non-null coordinationId field. When groomed, coordinated
	 * updates get a longer lifetime.
	 */
	static class GenerationUpdate {
		/**
		 * Items are matched by selfLink plus generation. The list may hold several generations, or
		 * even duplicates, of one resource.
		 */
		URI selfLink;

		long generation;

		GossipedResourceUpdate update;

		/**
		 * Picks the cutoff for an uncoordinated item and the conflict type recorded when any item
		 * times out.
		 */
		boolean haveWorker;

		/**
		 * Arrival time in milliseconds, compared against the groom cutoffs.
		 */
		long timestamp;
	}

	private RestWorker restWorker;

	private List<GenerationUpdate> store;

	private TimerTask groomerTask;

	/**
	 * Constructor.
	 * 
	 * @param gossipWorker
	 */
	FutureUpdatesStore(RestWorker gossipWorker) {
		this.restWorker = gossipWorker;
		this.store = new ArrayList<GenerationUpdate>();
	}

	/**
	 * Launch the groomer task.
	 */
	private void scheduleGroomerTask() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				groom();
			}
		};
		// This is a one-shot task, and groom() reschedules itself while items remain, so at most
		// one groom is pending. The delay is UPDATE_LIFETIME_SECONDS, e.g. 30 s becomes 30,000 ms.
		this.groomerTask = this.restWorker.scheduleTaskOnce(task, (int) TimeUnit.SECONDS.toMillis(UPDATE_LIFETIME_SECONDS));
	}

	/**
	 * Add an update from a peer that we can't yet process.
	 * 
	 * @param updateState
	 *            The deserialized update body.
	 * @param update
	 *            The update container.
	 * @param haveWorker
	 *            Have the worker.
	 */
	public void add(RestWorkerState updateState, GossipedResourceUpdate update, boolean haveWorker) {
		// The item is built outside the lock, since only the list and the groomer field are
		// shared.
		GenerationUpdate item = new GenerationUpdate();
		item.selfLink = updateState.selfLink;
		item.generation = updateState.generation;
		item.update = update;
		item.haveWorker = haveWorker;
		item.timestamp = RestHelper.getCurrentTimeInMillis();
		synchronized (this) {
			LOGGER.fineFmt("add resource workerReference=%s", update.workerReference.link);
			this.store.add(item);
			// A groom starts only when none is pending, so adding many items does not stack
			// timers.
			if (this.groomerTask == null) {
				scheduleGroomerTask();
			}
		}
	}

	/**
	 * Returns true if there are any updates waiting for this resource, false if
	 * none.
	 * 
	 * @param selfLink
	 *            The self link of the resource.
	 */
	public boolean haveResource(URI selfLink) {
		// Matches any generation of the resource.
		synchronized (this) {
			for (GenerationUpdate item : this.store) {
				if (selfLink.equals(item.selfLink)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Retrieve the update from the store matching the selfLink and generation
	 * pair. If a match is found, remove it from the store.
	 * 
	 * @param selfLink
	 *            The self link of the resource.
	 * @param generation
	 *            The generation number.
	 * @return The GossipedResourceUpdate or null.
	 */
	public GossipedResourceUpdate remove(URI selfLink, long generation) {
		synchronized (this) {
			Iterator<GenerationUpdate> iter = this.store.iterator();
			while (iter.hasNext()) {
				GenerationUpdate item = iter.next();
				// Only the first match is removed; a duplicate with the same selfLink and
				// generation stays in the store.
				if (selfLink.equals(item.selfLink) && generation == item.generation) {
					iter.remove();
					return item.update;
				}
			}
		}
		return null;
	}

	/**
	 * Find all POSTs of child resources of the collection, if any. Remove them
	 * from the store and return them.
	 * 
	 * @param collectionSelfLink
	 *            The collection self link.
	 * @return Child resource updates, if any.
	 */
	public List<GossipedResourceUpdate> findAndRemovePostsToCollection(URI collectionSelfLink) {
		List<GossipedResourceUpdate> result = new ArrayList<GossipedResourceUpdate>();
		// there may be more than one. Only remove the lowest generation per
		// selflink
		Map<URI, Long> selfLinks = new HashMap<URI, Long>();
		synchronized (this) {
			LOGGER.fineFmt("find collection %s", collectionSelfLink);
			for (GenerationUpdate item : this.store) {
				// Matches on the parent collection reference, not on the item's own selfLink.
				if (collectionSelfLink.equals(item.update.workerReference.link)) {
					Long prevGen = selfLinks.get(item.selfLink);
					// Keeps the lowest generation per selfLink. With generations 3 and 5 pending
					// for one resource, only 3 is returned and 5 stays in the store.
					if (prevGen == null || prevGen > item.generation) {
						selfLinks.put(item.selfLink, item.generation);
					}
				}
			}

			if (selfLinks.size() > 0) {
				Iterator<GenerationUpdate> iter = this.store.iterator();
				while (iter.hasNext()) {
					GenerationUpdate item = iter.next();
					Long gen = selfLinks.get(item.selfLink);
					// The Long is unboxed here, so generations compare by value rather than by
					// reference.
					if (gen != null && gen == item.generation) {
						iter.remove();
						result.add(item.update);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns a set of all the unique self links currently in the store.
	 * 
	 * @return The set.
	 */
	public Set<URI> getResources() {
		// TreeSet gives sorted, unique links, and the copy lets callers iterate without holding
		// the lock.
		Set<URI> result = new TreeSet<URI>();
		synchronized (this) {
			for (GenerationUpdate item : this.store) {
				result.add(item.selfLink);
			}
		}
		return result;
	}

	/**
	 * Cancel any existing groomer task, if it exists.
	 */
	public void shutdown() {
		synchronized (this) {
			if (this.groomerTask != null) {
				this.groomerTask.cancel();
				this.groomerTask = null;
			}
		}
		// Scheduling a groom and posting conflicts both go through restWorker, so the store cannot
		// do either once this is cleared.
		this.restWorker = null;
	}

	/**
	 * Periodic task that goes through the store and removes items that have
	 * become stale.
	 */
	private void groom() {

		// if we have a worker, give these updates UPDATE_LIFETIME_SECONDS to
		// arrive
		long timestampCutoff = RestHelper.getCurrentTimeInMillis() - (int) TimeUnit.SECONDS.toMillis(UPDATE_LIFETIME_SECONDS);

		// otherwise, the worker may still be coming. Have it arrive or allow
		// these to timeout after WORKER_MISSING_WAIT_SECONDS.
		long missingWorkerCutoff = RestHelper.getCurrentTimeInMillis() - (int) TimeUnit.SECONDS.toMillis(WORKER_MISSING_WAIT_SECONDS);
		
		// coordinated updates get COORDINATED_UPDATE_LIFETIME_SECONDS
		long coordCutoff = RestHelper.getCurrentTimeInMillis() - (int) TimeUnit.SECONDS.toMillis(COORDINATED_UPDATE_LIFETIME_SECONDS);

		// Cutoffs are taken once per pass. At now = 1,000,000 ms with the defaults they are
		// 970,000 for items with a worker, 700,000 without one, and -2,600,000 for coordinated
		// items. Because grooms run every UPDATE_LIFETIME_SECONDS, an item can survive almost two
		// intervals, about 59 s with the default 30.
		List<GenerationUpdate> genMissingUpdates = null;
		List<GenerationUpdate> workerMissingUpdates = null;
		synchronized (this) {
			// step through the store and remove updates that arrived too long
			// ago. These are considered failures, so be sure to notify someone
			// by creating a conflict. If the timeout was due to a missing
			// worker, say so. If the timeout is due to an unarrived
			// generation, the worker is there, but will not be updated. Keep
			// track of what happened and then notify after having released the
			// lock.
			Iterator<GenerationUpdate> iter = this.store.iterator();
			while (iter.hasNext()) {
				GenerationUpdate item = iter.next();
				
				// Coordinated updates are allowed a very long time to complete.
				long cutoff = item.update.coordinationId == null
						? item.haveWorker ? timestampCutoff : missingWorkerCutoff
						: coordCutoff;
				// An item stamped exactly at the cutoff already counts as expired.
				if (item.timestamp <= cutoff) {
					iter.remove();
					// For a coordinated item, haveWorker still picks the conflict type even though
					// coordCutoff decided the timeout.
					if (item.haveWorker) {
						LOGGER.infoFmt("%s generation %s: %s %s",
								item.selfLink, item.generation,
								"Timeout waiting for previous generation(s).",
								"Conflict resolution will update this resource.");
						if (genMissingUpdates == null) {
							genMissingUpdates = new ArrayList<GenerationUpdate>();
						}
						genMissingUpdates.add(item);
					} else {
						LOGGER.warningFmt("%s: Worker never registered. This %s cannot be applied.", item.selfLink, item.update.method);
						if (workerMissingUpdates == null) {
							workerMissingUpdates = new ArrayList<GenerationUpdate>();
						}
						workerMissingUpdates.add(item);
					}
				}
			}
		}

		// Conflicts are posted after the lock is released, so sending them never blocks add() or
		// remove().
		if (genMissingUpdates != null) {
			String error = "Timeout waiting for previous generation(s) to arrive.";
			for (GenerationUpdate item : genMissingUpdates) {
				addConflict(GossipConflictState.ConflictType.GENERATION_MISSING,
						item.update, null, new Exception(error));
			}
		}

		if (workerMissingUpdates != null) {
			String error = "Timeout waiting for worker to be registered.";
			for (GenerationUpdate item : workerMissingUpdates) {
				addConflict(GossipConflictState.ConflictType.WORKER_MISSING,
						item.update, null, new Exception(error));
			}
		}
		
		// The groomer field is cleared first so that, when the store is empty, the next add()
		// starts a new groom.
		synchronized (this) {
			// schedule the next groom if there's anything left in the store
			this.groomerTask = null;
			if (this.store.isEmpty()) {
				LOGGER.fine("Gossip Future Updates Store is empty.");
			} else {
				scheduleGroomerTask();
			}
		}
	}

	/**
	 * Create a gossip conflict resource to record the failure.
	 *
	 * @param type
	 *            The ConflictType.
	 * @param remoteUpdate
	 *            The update from the peer.
	 * @param localState
	 *            The local state, if any.
	 * @param exception
	 *            If exception was thrown, since it is already available,
	 *            include it.
	 */
	private void addConflict(GossipConflictState.ConflictType type, GossipedResourceUpdate remoteUpdate, String localState, Exception exception) {
		
		// Callers in this class always pass a null localState.
		GossipConflictState cs = new GossipConflictState();
		cs.type = type;
		cs.remoteMachineId = remoteUpdate.senderMachineId;
		cs.workerReference = remoteUpdate.workerReference;
		cs.method = remoteUpdate.method;
		cs.remoteState = remoteUpdate.body;
		cs.localState = localState;
		if (exception != null) {
			cs.exception = RestHelper.throwableStackToString(exception);
		}

		URI conflictUri = this.restWorker.makeLocalUri(GossipConflictCollectionWorker.WORKER_URI_PATH);
		RestOperation post = RestOperation.create()
				.setUri(conflictUri)
				.setBody(cs);
		// No completion is set, so a failed conflict POST goes unnoticed, and the expired update
		// is already out of the store.
		RestRequestSender.sendPost(post);
		// fire-and-forget
	}

	/**
	 * The number of items in the store.
	 * 
	 * @return The size.
	 */
	public synchronized int size() {
		// Synchronized because the list is a plain ArrayList shared with the groom task.
		return this.store.size();
	}
}
