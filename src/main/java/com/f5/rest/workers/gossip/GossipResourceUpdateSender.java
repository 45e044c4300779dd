/*
 * Delivers gossip updates to each peer through a per-peer queue that allows one outstanding post
 * at a time. A caller that finds a send in flight only enqueues. Otherwise it posts, and each
 * post's completion pulls the next batch, taking previously failed updates first after a success,
 * so the chain continues until both queues are empty and the send count drops back. Failed batches
 * go to a size-bounded failed queue; overflowing it discards the contents, and the next successful
 * contact asks the peer to copy state from this machine instead. A timer forces retries of failed
 * queues, and the start time of each send that left nothing pending is kept for reporting.
 */
package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.GossipedResourceUpdate;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

class GossipResourceUpdateSender {
	private static RestLogger LOGGER = new RestLogger(GossipResourceUpdateSender.class, "");
	/**
	 * Cap on posts in flight per peer. With 1, a single post is outstanding, and its completion is
	 * what drains the queues.
	 */
	private static final int MAX_SENDS_PER_PEER = 1;
	/**
	 * Upper bound on the summed body characters in one batch built by getUpdatesFromQueue.
	 */
	public static final int MAX_TOTAL_UPDATE_BODY_SIZE = 16777216;  // 16MBytes
	/**
	 * Limit on the summed body lengths in a failed queue before it is discarded; it can be changed
	 * through setMaxFailedUpdateQueueSize.
	 */
	public static int MAX_FAILED_UPDATE_QUEUE_SIZE = MAX_TOTAL_UPDATE_BODY_SIZE;
	/**
	 * Quiet time of 30 s after the latest failure before tryToFlushQueue forces a retry.
	 */
	public static final int FAILED_QUEUE_TIMEOUT_MILLIS = (int)TimeUnit.SECONDS.toMillis(30);

	private final ConcurrentMap<URI, PeerQueue> peerQueues = new ConcurrentSkipListMap<URI, PeerQueue>();
	private final GossipWorker gossipWorker;

	/**
	 * All fields are guarded by synchronizing on the instance. sendCount is the number of posts in
	 * flight, failedQueueUpdateTimestamp is the wall-clock millis of the latest failure, and
	 * lastCompleteUpdateMicros is the start time of the last successful send that left nothing
	 * queued.
	 */
	static class PeerQueue {
		int sendCount;
		Queue<GossipedResourceUpdate> updateQueue;
		Queue<GossipedResourceUpdate> failedQueue;
		boolean isFailedQueueOverflow;
		long failedQueueUpdateTimestamp;
		long lastCompleteUpdateMicros;

		PeerQueue() {
			this.sendCount = 0;
			this.updateQueue = new LinkedList<GossipedResourceUpdate>();
			this.failedQueue = new LinkedList<GossipedResourceUpdate>();
		}
	}

	GossipResourceUpdateSender(GossipWorker gossipWorker) {
		this.gossipWorker = gossipWorker;
	}

	public void sendResourceUpdateToPeer(
			final URI deviceUri,
			GossipedResourceUpdate... resourceUpdates) {

		PeerQueue peerQueue = this.peerQueues.get(deviceUri);
		if (peerQueue == null) {
			peerQueue = new PeerQueue();
			// If two threads create a queue for the same peer at once, the loser adopts the stored
			// one, so both lock the same object.
			PeerQueue currentQueue = this.peerQueues.putIfAbsent(deviceUri, peerQueue);
			if (currentQueue != null) {
				peerQueue = currentQueue;
			}
		}

		// Taken before the lock as the candidate completion time for this send.
		long completeUpdateMicros = RestHelper.getNowMicrosUtc();
		synchronized (peerQueue) {
			if (peerQueue.sendCount >= MAX_SENDS_PER_PEER) {
				// a send is already in progress; queue the updates,
				// skipping empty ones that carry neither a worker reference nor a coordination id.
				for (GossipedResourceUpdate ru : resourceUpdates) {
					// Updates with neither field, such as the ping from tryToFlushQueue, are
					// dropped rather than queued.
					if ((ru.workerReference == null) && (ru.coordinationId == null)) {
						continue;
					}

					LOGGER.finestFmt("queue update to %s", deviceUri);
					peerQueue.updateQueue.add(ru);
				}

				return;
			}

			peerQueue.sendCount++;
			// While older updates are still queued, this send cannot mark the peer as caught up,
			// so its timestamp is zeroed.
			if (!peerQueue.updateQueue.isEmpty() || !peerQueue.failedQueue.isEmpty()) {
				completeUpdateMicros = 0;
			}
		}

		GossipWorkerState updateState = new GossipWorkerState();
		updateState.updates = resourceUpdates;

		sendGossipWorkerStateToPeer(deviceUri, updateState, completeUpdateMicros);
	}

	private void sendGossipWorkerStateToPeer(
			final URI deviceUri,
			final GossipWorkerState updateState,
			final long completeUpdateMicros) {

		// peers that fail the product version check get the update queued for a later retry.
		if (!this.gossipWorker.checkPeerProductVersion(deviceUri)) {
			LOGGER.fineFmt("Peer %s needs to be upgraded. Will try again later.", deviceUri);
			addToFailedQueue(deviceUri, updateState);
			// Passing false hands the send slot on to queued updates, or releases it, without
			// draining the failed queue.
			completeSendToPeer(deviceUri, false, 0);
			return;
		}

		updateState.senderMachineId = WellKnownPorts.getMachineId();

		URI gossipUri = RestHelper.extendUriSafe(
				deviceUri, "mgmt", "shared/gossip");

		RestRequestCompletion completion = new RestRequestCompletion() {
			@Override
			public void completed(RestOperation request) {
				gossipWorker.updateSendCountStat(deviceUri, true);
				completeSendToPeer(deviceUri, true, completeUpdateMicros);
			}

			@Override
			public void failed(Exception exception, RestOperation request) {
				LOGGER.infoFmt(
						"Failed to send update to peer %s. Will try again later.",
						deviceUri);
				LOGGER.fineFmt("Send exception: %s", RestHelper.throwableStackToString(exception));
				gossipWorker.updateSendCountStat(deviceUri, false);

				addToFailedQueue(deviceUri, updateState);
				completeSendToPeer(deviceUri, false, 0);
			}
		};

		RestOperation post = RestOperation.createIdentified(this.gossipWorker.state.gossipPeerGroup)
				.setUri(gossipUri)
				.setCompletion(completion)
				.setBody(updateState)
				.setReferer(this.gossipWorker.getUri().toString());
		RestRequestSender.sendPost(post);
	}

	private void completeSendToPeer(
			URI deviceUri, boolean success, long completeUpdateMicros) {

		PeerQueue peerQueue = this.peerQueues.get(deviceUri);
		if (peerQueue == null) {
			LOGGER.warningFmt("queue for %s not found!", deviceUri);
			return;
		}

		// This method is called after every Send-To-Peer operation, whether successful or not.
		// If the send-op succeeded, 'success' is true. We then either send a RemoteStateCopier
		// command to the peer (if there's an overflow), or send previously failed updates first.
		// Otherwise, any updates waiting in the update queue are sent.

		boolean isRemoteStateCopierNecessary = false;
		GossipedResourceUpdate[] updates = null;
		long nextCompleteUpdateMicros = RestHelper.getNowMicrosUtc();
		synchronized (peerQueue) {
			// Only a successful send passes a nonzero time, so failures never move
			// lastCompleteUpdateMicros.
			if (completeUpdateMicros > 0) {
				peerQueue.lastCompleteUpdateMicros = completeUpdateMicros;
			}

			if (success && peerQueue.isFailedQueueOverflow) {
				// last send failed and queue was overflowed.
				// send RemoteStateCopier request to the peer.
				isRemoteStateCopierNecessary = true;
				peerQueue.isFailedQueueOverflow = false;
			} else {
				if (success) {
					// after a successful operation, send updates that have failed earlier.
					updates = getUpdatesFromQueue(peerQueue.failedQueue);
				}
				if (updates == null) {
					updates = getUpdatesFromQueue(peerQueue.updateQueue);
				}
				if (updates == null) {
					// nothing to send right now.
					peerQueue.sendCount--;
					return;
				}

				// If anything remains after this batch is taken, the next send does not count as
				// complete.
				if (!peerQueue.updateQueue.isEmpty() || !peerQueue.failedQueue.isEmpty()) {
					nextCompleteUpdateMicros = 0;
				}
			}
		}

		GossipWorkerState updateState = new GossipWorkerState();
		if (isRemoteStateCopierNecessary) {
			LOGGER.infoFmt("Tell %s to run RemoteStateCopier", deviceUri);
			// This message carries no updates, only this machine's id in copyStateFrom.
			updateState.copyStateFrom = WellKnownPorts.getMachineId().toString();
		} else {
			LOGGER.fineFmt("send batch of %s updates to %s", updates.length, deviceUri);
			updateState.updates = updates;
		}

		sendGossipWorkerStateToPeer(deviceUri, updateState, nextCompleteUpdateMicros);
	}

	private GossipedResourceUpdate[] getUpdatesFromQueue(
			Queue<GossipedResourceUpdate> updateQueue) {

		if (updateQueue.isEmpty()) {
			return null;
		}

		// Example: bodies of 10,000,000, 5,000,000 and 3,000,000 characters. The first is always
		// taken; 15,000,000 is at most 16,777,216, so the second is added; 18,000,000 exceeds the
		// cap, so the loop stops and the array is trimmed to 2.
		GossipedResourceUpdate[] updates = new GossipedResourceUpdate[updateQueue.size()];

		// always send at least one update.
		updates[0] = updateQueue.poll();

		int updateCount = 1;
		// A single body longer than the cap is still sent, alone, because the first update is
		// taken unconditionally.
		int totalSize = stringLength(updates[0].body);

		// send as many updates as possible unless the update size exceeds a certain threshold.
		while (true) {
			GossipedResourceUpdate resourceUpdate = updateQueue.peek();
			if (resourceUpdate == null) {
				break;
			}

			if (totalSize + stringLength(resourceUpdate.body) > MAX_TOTAL_UPDATE_BODY_SIZE) {
				break;
			}

			updates[updateCount] = updateQueue.poll();
			totalSize += stringLength(updates[updateCount].body);
			updateCount++;
		}

		if (updates.length > updateCount) {
			updates = Arrays.copyOf(updates, updateCount);
		}

		return updates;
	}

	private void addToFailedQueue(
			URI deviceUri,
			GossipWorkerState updateState) {

		PeerQueue peerQueue = this.peerQueues.get(deviceUri);
		if (peerQueue == null) {
			LOGGER.warningFmt("queue for %s not found!", deviceUri);
			return;
		}

		int updateCountInQueue = 0;
		synchronized (peerQueue) {
			// The timestamp is refreshed on every failure, including after overflow, which pushes
			// back the next forced retry.
			peerQueue.failedQueueUpdateTimestamp = RestHelper.getCurrentTimeInMillis();

			if (peerQueue.isFailedQueueOverflow) {
				// already overflowed.
				return;
			}

			updateCountInQueue = peerQueue.failedQueue.size();

			// A single update in the state's update field is kept only when it has a worker
			// reference.
			if ((updateState.update != null) && (updateState.update.workerReference != null)) {
				peerQueue.failedQueue.add(updateState.update);
			}
			if (updateState.updates != null) {
				for (GossipedResourceUpdate update : updateState.updates) {
					peerQueue.failedQueue.add(update);
				}
			}

			// Sizes are summed character counts of the bodies. Once the total exceeds the limit
			// (16,777,216 by default), the queue is emptied and the peer is flagged for a full
			// state copy.
			if (queueSize(peerQueue.failedQueue) > MAX_FAILED_UPDATE_QUEUE_SIZE) {
				peerQueue.failedQueue.clear();
				peerQueue.isFailedQueueOverflow = true;
			}
		}

		// Only a failure that finds the failed queue empty starts the retry timer; later failures
		// rely on the one already scheduled.
		if (updateCountInQueue == 0) {
			// this is the first failed operation. schedule retry.
			scheduleTryToFlushQueue(deviceUri, FAILED_QUEUE_TIMEOUT_MILLIS);
		}
	}

	private static int queueSize(Queue<GossipedResourceUpdate> queue) {
		int totalSize = 0;
		for (GossipedResourceUpdate update : queue) {
			totalSize += stringLength(update.body);
		}
		return totalSize;
	}

	private static int stringLength(String str) {
		return (str == null) ? 0 : str.length();
	}

	private void scheduleTryToFlushQueue(final URI deviceUri, int delayMillis) {
		LOGGER.fineFmt("try to flush queue in %s millis", delayMillis);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				tryToFlushQueue(deviceUri);
			}
		};

		this.gossipWorker.scheduleTaskOnce(runnable, delayMillis);
	}

	private void tryToFlushQueue(URI deviceUri) {
		PeerQueue peerQueue = this.peerQueues.get(deviceUri);
		if (peerQueue == null) {
			return;
		}

		long ignoreTime;
		synchronized (peerQueue) {
			if (!peerQueue.isFailedQueueOverflow && peerQueue.failedQueue.isEmpty()) {
				// no need to flush.
				return;
			}

			// Example: a failure at 0 ms schedules a check at 30,000. A second failure at 20,000
			// gives ignoreTime 10,000 at that check, so the check is rescheduled 20,000 ms later.
			ignoreTime = RestHelper.getCurrentTimeInMillis() - peerQueue.failedQueueUpdateTimestamp;
		}

		long nextDelay = FAILED_QUEUE_TIMEOUT_MILLIS - ignoreTime;
		if (nextDelay > 0) {
			// failed queue's timeout isn't reached yet. reschedule.
			scheduleTryToFlushQueue(deviceUri, (int)nextDelay);
			return;
		}

		// send ping to poke peerQueue. any pending updates waiting on the queue will be sent.
		sendResourceUpdateToPeer(deviceUri, new GossipedResourceUpdate());
		// The timer keeps firing every 30 s until the check at the top finds nothing to flush.
		scheduleTryToFlushQueue(deviceUri, FAILED_QUEUE_TIMEOUT_MILLIS);
	}

	public static void setMaxFailedUpdateQueueSize(int numBytes) {
		MAX_FAILED_UPDATE_QUEUE_SIZE = numBytes;
	}

	public void deletePeerQueue(URI deviceUri) {
		// A send still in flight for this peer then finds no queue in its completion and stops
		// with a warning.
		this.peerQueues.remove(deviceUri);
	}

	public Map<URI, Integer> getQueueSizes() {
		Map<URI, Integer> queueSizes = new TreeMap<URI, Integer>();
		for (Map.Entry<URI, PeerQueue> entry : this.peerQueues.entrySet()) {
			URI deviceUri = entry.getKey();
			PeerQueue peerQueue = entry.getValue();

			int count = 0;
			synchronized (peerQueue) {
				// Counts queued updates, not bytes.
				count = peerQueue.updateQueue.size() + peerQueue.failedQueue.size();
			}

			queueSizes.put(deviceUri, count);
		}

		return queueSizes;
	}

	public Map<URI, Long> getLastCompleteUpdateMicrosMap() {
		Map<URI, Long> updateMap = new TreeMap<URI, Long>();
		for (Map.Entry<URI, PeerQueue> entry : this.peerQueues.entrySet()) {
			URI deviceUri = entry.getKey();
			PeerQueue peerQueue = entry.getValue();

			// Peers that have never had a complete send (value zero) are left out.
			if (peerQueue.lastCompleteUpdateMicros > 0) {
				updateMap.put(deviceUri, peerQueue.lastCompleteUpdateMicros);
			}
		}

		return updateMap;
	}
}
