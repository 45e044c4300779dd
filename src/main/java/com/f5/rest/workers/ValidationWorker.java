/*
 * Holds one ValidationWorkerState in memory. onStart sets content and isStarted and records the
 * public self link. GET returns the current state, and POST replaces it wholesale with the request
 * body, stamped with that self link.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;

import java.net.URI;

/**
 * Simple worker for testing and addition use cases
 */
class ValidationWorker extends RestWorker {

    public static final String WORKER_URI_PATH = "validation";
    
    private URI selfLink;
    private ValidationCollectionWorker.ValidationWorkerState state = new ValidationCollectionWorker.ValidationWorkerState();
    
    @Override
    public void onStart(RestServer host) throws Exception {
        // Synchronized mode and the pending operation limit are set before the base start runs.
        super.setSynchronized(true);
        super.setMaxPendingOperations(1000000);
        super.onStart(host);
        state.content = "hello";
        state.isStarted = true;
        selfLink = makePublicUri(getUri());
    }
    
    @Override
    protected void onGet(RestOperation request) {
        request.setBody(state);
        request.complete();
    }
    
    @Override
    protected void onPost(RestOperation request) {
        ValidationCollectionWorker.ValidationWorkerState newState = (ValidationCollectionWorker.ValidationWorkerState) request.getBody(ValidationCollectionWorker.ValidationWorkerState.class);
        // A missing body throws instead of clearing the stored state.
        if (newState == null) {
            throw new IllegalArgumentException("body");
        }
        
        state = newState;
        // Any selfLink the client sent is overwritten with the one computed at start.
        state.selfLink = selfLink;
        completePost(request, state, state);
    }
}
