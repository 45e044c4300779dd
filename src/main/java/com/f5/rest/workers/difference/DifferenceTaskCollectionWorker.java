/*
 * Creates difference tasks through the shared task collection worker, under a path built from
 * shared/ and difference-task. Each posted task that has no expirationMicros gets a default
 * expiration EXPIREDAYS days after the post.
 */
package com.f5.rest.workers.difference;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.workers.task.TaskCollectionWorker;

import java.util.concurrent.TimeUnit;

/**
 * Collection worker to instantiate difference task
 */
public class DifferenceTaskCollectionWorker
        extends
        TaskCollectionWorker<DifferenceTaskItemState, DifferenceTaskCollectionState, DifferenceTaskWorker> {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(
            "shared/", "difference-task");

    // in days
    public static long EXPIREDAYS = 30;

    public DifferenceTaskCollectionWorker() {
        super(DifferenceTaskItemState.class, DifferenceTaskCollectionState.class,
                DifferenceTaskWorker.class);
        setTaskItemAutoUpdated(false);
    }

    @Override
    public void onPost(RestOperation postRequest) {
        // Unlike the difference result collection, this worker does not validate the body and
        // catches no exception, so a failure in super.onPost propagates out of onPost.
        DifferenceTaskItemState state = postRequest
                .getTypedBody(DifferenceTaskItemState.class);

        // update expiration time, if there is none, default to EXPIREDAYS days from now
        if (state.expirationMicros == null) {
            // Thirty days adds 2,592,000,000,000 microseconds to the current UTC time. A task that
            // already has expirationMicros keeps it, and the body is rewritten only when the
            // default is applied.
            state.expirationMicros = RestHelper.getNowMicrosUtc()
                    + TimeUnit.MICROSECONDS.convert(EXPIREDAYS,
                            TimeUnit.DAYS);
            postRequest.setBody(state);
        }

        super.onPost(postRequest);
    }
}
