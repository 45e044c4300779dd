package com.f5.rest.workers.difference;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

/**
 * Declaration for the state that the difference task takes.
 */
public class DifferenceTaskItemState extends TaskItemState {

    /**
     * Current sub status
     */
    public static enum DifferenceTaskSubStatus {
        /**
         * There are two stages, snapshot inflation and the differencer. Each has a STARTED value
         * and ends in FINISHED or FAILED.
         */
        SNAPSHOT_INFLATION_STARTED,
        SNAPSHOT_INFLATION_FINISHED,
        SNAPSHOT_INFLATION_FAILED,
        DIFFERENCER_STARTED,
        DIFFERENCER_FAILED,
        DIFFERENCER_FINISHED
    }

    public RestReference differenceHolderReference; // Output.

    public DifferenceTaskInputState input; // Input.

    public DifferenceTaskSubStatus subStatus;
}
