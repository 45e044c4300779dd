package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of the {@link ForwarderWorker}, which is persisted durably and
 * restored on restart. Stores the path mapping map.
 */
public class ForwarderWorkerState extends RestWorkerState {
    /**
     * Map of all (public) URI paths which the worker is currently associated
     * with. The keys are URI paths which the forwarder has registered a worker
     * for, and the value is the mapping holding the internal URI path and port
     * which the public worker forwards to.
     */
    public Map<String, ForwarderWorkerRequest> uriMappings = new HashMap<>();
}
