package com.f5.rest.workers.snapshot;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

public class RollbackTaskItemState extends TaskItemState {
    /**
     * Declaration order is not execution order. processTaskStep dispatches by name, and
     * ABORT_COORDINATION_TASK runs only on a failed coordinated batch.
     */
    public enum RollbackStep {
        IDLE,
        LOAD_SNAPSHOT,
        EVALUATE_CONFIG,
        RUN_PAGED_QUERY,
        RUN_DIFF_PREPROCESSOR,
        CREATE_COORDINATION_TASK,
        RUN_COORDINATION_TASK,
        COMMIT_COORDINATION_TASK,
        ABORT_COORDINATION_TASK,
        COMPLETE_ROLLBACK
    }

    // Reference to the snapshot to roll back to
    public RestReference snapshotReference;

    // Stores the rollback operation's current stage
    public RollbackStep step = RollbackStep.IDLE;
}
