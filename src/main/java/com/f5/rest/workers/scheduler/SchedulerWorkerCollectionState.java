package com.f5.rest.workers.scheduler;

import com.f5.rest.workers.CollectionState;

/**
 * Collection state object for the Scheduler worker
 */
public class SchedulerWorkerCollectionState extends CollectionState<SchedulerWorkerState> {
}
