/*
 * Binds the snapshot-task item and collection states and SnapshotTaskWorker to
 * TaskCollectionWorker at shared/snapshot-task, with automatic task item updates turned off and
 * the EXACTLY_ONE ownership mode.
 */
package com.f5.rest.workers.snapshot;

import com.f5.rest.common.RestHelper;
import com.f5.rest.workers.task.TaskCollectionWorker;

public class SnapshotTaskCollectionWorker extends
		TaskCollectionWorker<SnapshotTaskItemState, SnapshotTaskCollectionState, SnapshotTaskWorker> {

	public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/", "snapshot-task");

	public SnapshotTaskCollectionWorker() {
		super(SnapshotTaskItemState.class, SnapshotTaskCollectionState.class, SnapshotTaskWorker.class);
		super.setTaskItemAutoUpdated(false);
		super.setOwnershipMode(OwnershipMode.EXACTLY_ONE, SnapshotTaskCollectionWorker.class.getName());
	}
}
