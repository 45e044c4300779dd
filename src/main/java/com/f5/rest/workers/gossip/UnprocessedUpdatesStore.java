package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.GossipedResourceUpdate;

import java.net.URI;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Per-resource notification lock with the updates deferred while it is held. The first two fields
 * are guarded by this object's monitor and rscUpdates by its own monitor, so the two groups never
 * block each other.
 */
class UnprocessedUpdatesStore {
	static class UpdateList extends LinkedList<GossipedResourceUpdate> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Resources for which notifications have been started, but not finished.
	 */
	private Set<URI> lockedResources = new TreeSet<URI>();
	/**
	 * Updates deferred while their resource is locked. The value is either a
	 * single GossipedResourceUpdate or an UpdateList of two or more updates.
	 */
	private Map<URI, Object> deferredUpdates = new TreeMap<URI, Object>();
	private UpdateList rscUpdates = new UpdateList();

	/**
	 * Returns true if we can continue with the notification of the given
	 * GossipedResourceUpdate, and false otherwise.
	 * 
	 * The update will remain queued for deferred processing if this method
	 * returns false, but that's transparent to the caller.
	 */
	public boolean lockResourceOrSaveUpdate(GossipedResourceUpdate update,
			RestWorkerState updateState) {
		synchronized (this) {
			// Set.add returns false when the link is already present, so only one caller holds a
			// resource at a time. It keeps the resource until getUpdateOrUnlockResource returns
			// null.
			if (lockedResources.add(updateState.selfLink)) {
				// We got the resource lock; notify the resource
				return true;
			} else {
				Object currentValue =
						deferredUpdates.get(updateState.selfLink);
				if (currentValue == null) {
					deferredUpdates.put(updateState.selfLink, update);
				} else if (currentValue instanceof GossipedResourceUpdate) {
					// A second deferred update turns the single value into a list, older update
					// first, so arrival order is kept.
					UpdateList updateList =
							new UpdateList();
					updateList.add((GossipedResourceUpdate) currentValue);
					updateList.add(update);
					deferredUpdates.put(updateState.selfLink, updateList);
				} else if (currentValue instanceof UpdateList) {
					((UpdateList) currentValue).add(update);
				}
				// Resource lock for this update is being held by someone else;
				// defer the update
				return false;
			}
		}
	}
	
	/**
	 * If there's an update waiting for this resource, return it, otherwise
	 * unlock the resource.
	 */
	public GossipedResourceUpdate getUpdateOrUnlockResource(URI selfLink) {
		/*
		 * If a single update, and not an UpdateList, is stored in
		 * deferredUpdates then remove and return it.
		 * 
		 * If an UpdateList is stored for this resource in deferredUpdates,
		 * then return the head of the list. Do not touch lockedResources.
		 * 
		 * If nothing is stored for this resource, then remove the resource
		 * from lockedResources, and return null.
		 */
		synchronized (this) {
			// Removing and re-putting keeps stored lists at two or more entries. A list of 3 goes
			// back as a list of 2; a list of 2 is replaced by its remaining update.
			Object currentValue = deferredUpdates.remove(selfLink);
			if (currentValue != null) {
				if (currentValue instanceof GossipedResourceUpdate) {
					return (GossipedResourceUpdate) currentValue;
				} else if (currentValue instanceof UpdateList) {
					UpdateList updateList = (UpdateList) currentValue;
					GossipedResourceUpdate update = updateList.poll();
					if (updateList.size() == 1) {
						deferredUpdates.put(selfLink, updateList.peek());
					} else {
						deferredUpdates.put(selfLink, updateList);
					}
					return update;
				}
			}
			// Reached only when nothing is deferred, so no update is left behind when the lock is
			// released.
			lockedResources.remove(selfLink);
			return null;
		}
	}

	/**
	 * Counts deferred updates only, not rscUpdates. One single update plus a list of 3 gives 4.
	 */
	public synchronized int size() {
		int count = 0;
		for (Object value : deferredUpdates.values()) {
			if (value instanceof UpdateList) {
				count += ((UpdateList) value).size();
			} else {
				count++;
			}
		}
		return count;
	}

	public void add(GossipedResourceUpdate update) {
		synchronized (rscUpdates) {
			rscUpdates.add(update);
		}
	}

	public GossipedResourceUpdate remove() {
		synchronized (rscUpdates) {
			return rscUpdates.poll();
		}
	}
}
