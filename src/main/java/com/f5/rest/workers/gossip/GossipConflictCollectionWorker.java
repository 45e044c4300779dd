package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.workers.CollectionState;

/**
 * Collection worker for gossip conflict resources.
 */
public class GossipConflictCollectionWorker
		extends RestCollectionWorker<GossipConflictState, GossipConflictCollectionWorker.GossipConflictCollectionState>  {

	/**
	 * Empty collection state class.
	 */
	public static class GossipConflictCollectionState extends CollectionState<GossipConflictState> {}

	/**
	 * Constructor - the WORKER_URI_PATH string is the URI to reach this worker.
	 */
	public GossipConflictCollectionWorker() {
		super(GossipConflictState.class, GossipConflictCollectionState.class);
		setReplicated(false);
	}

	/**
	 * Relative path without a leading slash; FutureUpdatesStore turns it into a local URI to post
	 * conflict records.
	 */
	public static final String WORKER_URI_PATH = "shared/gossip-conflicts";
	
}
