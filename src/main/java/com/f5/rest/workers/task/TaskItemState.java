package com.f5.rest.workers.task;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * State shared by all task items. id is the primary key, and an item's URI is its collection path
 * followed by the id.
 */
public class TaskItemState extends RestWorkerState {
    /**
     * The status of the task.
     */
    public enum Status {
        /**
         * The task has been created but has not yet started.
         */
        CREATED,
        /**
         * The task has started.
         */
        STARTED,
        /**
         * Cancellation of the task has been requested.
         */
        CANCEL_REQUESTED,
        /**
         * The task was cancelled before finishing.
         */
        CANCELED,
        /**
         * The task failed after starting.
         */
        FAILED,
        /**
         * The task is complete.
         */
        FINISHED;

        /**
         * CANCEL_REQUESTED is not terminal because the task may still finish. Waiters in this
         * package stop listening once a terminal state is seen.
         */
        public boolean isTerminalState() {
            return this == CANCELED || this == FAILED || this == FINISHED;
        }

        /**
         * CREATED counts as neither running nor terminal.
         */
        public boolean isRunningState() {
            return this == STARTED || this == CANCEL_REQUESTED;
        }
    }

    /**
     * This should be a static human readable name for the task
     */
    public String name;

    /**
     * This field can contain any extra information about the task. It has no semantic meaning.
     */
    public String description;

    /**
     * A detailed error message if the task failed.
     */
    public String errorMessage;

    /**
     * This field contains a human readable progress update.
     */
    public String progress;

    /**
     * This field can contain a numerical progress update.
     */
    public Double numericProgress;

    /**
     * Date the task was started, regardless of result. Will not be set for tasks which haven't
     * started
     */
    public Date startTime;

    /**
     * Date the task ended.
     */
    public Date endTime;

    /**
     * Status of the task.
     *
     * CREATED: The task has not yet been started STARTED: The task has started CANCEL_REQUESTED:
     * The task has requested cancellation. The task may still finish if cancellation will not be
     * honored. CANCELED: The task was cancelled. FINISHED: The task finished successfully. FAILED:
     * The task has failed.
     */
    public Status status;

    // This is the reference to the worker handling this task
    public RestReference taskWorkerReference;

    // This is the reference to the user who created the task.
    public RestReference userReference;

    // This is the list of identities the task worker will use to authorize REST operations on the
    // target device.
    public List<RestReference> identityReferences;

    // Machine ID of last task owner
    public UUID ownerMachineId;

    // Last generation of task owner
    public Long taskWorkerGeneration;

    // Consumer tasks can parse this to validate the task but not take further action
    public Boolean validateOnly;

    /**
     * An identifier for the task item.
     */
    @RestWorkerStatePrimaryKey
    public UUID id;
}
