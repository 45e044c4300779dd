/*
 * Task collection worker for distribute tasks that passes the item, collection and per-task worker
 * classes to its superclass.
 */
package com.f5.rest.workers.distribute;

import com.f5.rest.common.RestHelper;
import com.f5.rest.workers.task.TaskCollectionWorker;

public class DistributeTaskCollectionWorker
   extends
      TaskCollectionWorker<DistributeTaskItemState, DistributeTaskCollectionState, DistributeTaskWorker> {

	public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/distribute-tasks");

	public DistributeTaskCollectionWorker() {
		super(DistributeTaskItemState.class, DistributeTaskCollectionState.class, DistributeTaskWorker.class);
		// Sets the superclass flag for automatic task-item updates on every instance.
		this.setTaskItemAutoUpdated(true);
	}
}
