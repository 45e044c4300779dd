/*
 * Registers the non-replicated rpm task collection at shared/rpm-tasks and supplies a purge rule
 * that discards tasks last updated more than one calendar day ago. The base class evaluates the
 * rule per task item, and the cutoff is recomputed on each call, so it moves with the current
 * clock.
 */
package com.f5.rest.workers;

import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;
import com.f5.rest.workers.task.TaskPurgeRule;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * RpmTaskCollectionWorker handles the tasks for the RpmTaskWorker
 *
 */
public class RpmTaskCollectionWorker extends TaskCollectionWorker<RpmTaskState, RpmTaskCollectionState, RpmTaskWorker> {
    public static String WORKER_URI_PATH = "shared/rpm-tasks";

    public RpmTaskCollectionWorker() {
        super(RpmTaskState.class, RpmTaskCollectionState.class, RpmTaskWorker.class);
        setReplicated(false);
    }

    @Override
    protected TaskPurgeRule getTaskPurgeRule() {
        return new TaskPurgeRule() {
            @Override
            public boolean isToPurge(TaskItemState taskItem) {
                // Delete tasks which are older than 1 day
                Calendar cutoffTime = Calendar.getInstance();
                // Subtracting one calendar day works in the default time zone, so across a
                // daylight-saving change the window is not exactly 24 hours.
                cutoffTime.add(Calendar.DATE, -1);
                // lastUpdateMicros is in microseconds, so the cutoff's epoch milliseconds are
                // scaled by 1000, e.g. 1,000 ms becomes 1,000,000 microseconds.
                long cutoffMicros = TimeUnit.MILLISECONDS.toMicros(cutoffTime.getTimeInMillis());

                // The comparison is strict, so a task updated exactly at the cutoff is kept.
                if (taskItem.lastUpdateMicros < cutoffMicros) {
                    // ready to go
                    return true;
                }
                return false;
            }
        };
    }
}
