/*
 * Holds one qkview run: its UUID key, the requested file name, the status, and a callerId.
 * QkViewCollectionWorker sets status itself and uses callerId to recognize its own status patches,
 * clearing it in the merged state.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.UUID;

/**
 * The QkViewItemState is the state associated with a
 * run of the qkview binary on a given F5 device.
 *
 * The following are the valid state transitions.
 * INITIAL -> [IN_PROGRESS, FAILED]
 * IN_PROGRESS -> [SUCCEEDED, FAILED]
 *
 */
public class QkViewItemState extends RestWorkerState {

    /**
     * Enumerate the valid status values for qkview.
     */
    public enum Status {
        IN_PROGRESS,
        SUCCEEDED,
        FAILED
    }

    /**
     * id keys the item and also names the file when name is empty.
     */
    @RestWorkerStateNaturalKey
    @RestWorkerStatePrimaryKey
    public UUID id;

    // Name of the qkView to create.
    public String name;
    /**
     * The current status of qkview
     */
    public QkViewItemState.Status status;

    /**
     * Id of caller.
     */
    public String callerId;
}
