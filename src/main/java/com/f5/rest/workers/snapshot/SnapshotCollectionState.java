package com.f5.rest.workers.snapshot;

import com.f5.rest.workers.CollectionState;

/**
 * Snapshot collection state
 */
public class SnapshotCollectionState extends CollectionState<SnapshotItemState> {
}
