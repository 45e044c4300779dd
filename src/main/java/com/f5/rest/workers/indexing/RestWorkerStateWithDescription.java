/*
 * Extends RestWorkerState with one public field, so a worker state carries its properties'
 * description along with it.
 */
package com.f5.rest.workers.indexing;

import com.f5.rest.common.RestWorkerState;

/**
 * A worker state that also carries the description of its properties (keys, index settings),
 * which workers copy into their index requests.
 */
public class RestWorkerStateWithDescription extends RestWorkerState {

    public RestWorkerState.RestWorkerStateDescription description;
}
