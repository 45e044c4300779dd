package com.f5.rest.workers.task;

import com.f5.rest.workers.CollectionState;

/**
 * The TaskCollectionState is the state representation for the TaskCollectionWorker.
 */
public class TaskCollectionState extends CollectionState<TaskItemState> {
}
