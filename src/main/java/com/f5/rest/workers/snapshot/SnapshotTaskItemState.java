/*
 * Task state for taking a snapshot: the collections to read, the snapshot it produced and the step
 * it has reached.
 */
package com.f5.rest.workers.snapshot;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

import java.util.Set;

/**
 * A task that takes a snapshot of the given collections. While the task is STARTED,
 * internalStatus says which step it is in.
 */
public class SnapshotTaskItemState extends TaskItemState {

    /**
     * The step values come in started/failed pairs, generation and then preserve, and
     * SNAPSHOT_COMPLETED ends the list.
     */
    public enum SnapshotTaskInternalStatus {
        SNAPSHOT_GENERATION_STARTED,
        SNAPSHOT_GENERATION_FAILED,
        SNAPSHOT_PRESERVE_STARTED,
        SNAPSHOT_PRESERVE_FAILED,
        SNAPSHOT_COMPLETED
    }

    public Set<RestReference> collectionReferences;

    /**
     * The snapshot resource this task created.
     */
    public RestReference snapshotReference;

    public SnapshotTaskInternalStatus internalStatus;
}
