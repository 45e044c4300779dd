package com.f5.rest.workers.shared;

import com.f5.rest.common.RestWorkerState;

/**
 * SaveConfigWorkerState implements the worker state
 */
public class SaveConfigWorkerState extends RestWorkerState {
    /**
     * Left null when not set, which onPost treats as a deferred save.
     */
    Boolean eager;

    /**
     * Create a Save Config Worker State.
     * Set eager process if caller wants immediate save, else false
     *
     * @param eager eager
     * @return SaveConfigWorkerState
     */
    public static SaveConfigWorkerState create(boolean eager) {
        SaveConfigWorkerState state = new SaveConfigWorkerState();
        state.eager = eager;
        return state;
    }
}
