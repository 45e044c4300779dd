package com.f5.rest.workers.shared;

import com.f5.rest.common.RestWorkerState;

/**
 * RestTimeState is the state/response of the RestTimeWorker worker.
 */
public class RestTimeState extends RestWorkerState {
    /** number of microseconds since the epoch UTC time */
    public long nowMicrosUtc;
}
