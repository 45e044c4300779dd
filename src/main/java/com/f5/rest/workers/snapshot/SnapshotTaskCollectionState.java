package com.f5.rest.workers.snapshot;

import com.f5.rest.workers.CollectionState;

/**
 * Snapshot task collection state
 */
public class SnapshotTaskCollectionState extends CollectionState<SnapshotTaskItemState> {
}
