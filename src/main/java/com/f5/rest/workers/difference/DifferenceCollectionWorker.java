/*
 * Accepts new difference results into a stored collection before the base collection worker stores
 * them. Posts that lack input or deviceReference are rejected, and results without
 * expirationMicros get a default lifetime of EXPIREDAYS days.
 */
package com.f5.rest.workers.difference;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;

import java.util.concurrent.TimeUnit;

/**
 * Collection worker for difference results
 */
public class DifferenceCollectionWorker
        extends
        RestCollectionWorker<DifferenceResultState, DifferenceCollectionState> {

    public static String WORKER_URI_PATH = RestHelper.buildUriPath(
            "shared/", "difference");

    // in days
    public static long EXPIREDAYS = 30;

    public DifferenceCollectionWorker() {
        super(DifferenceResultState.class, DifferenceCollectionState.class);
    }

    @Override
    public void onPost(RestOperation postRequest) {
        DifferenceResultState state = postRequest
                .getTypedBody(DifferenceResultState.class);
        // Any exception, whether from validation or from the base class's onPost, fails the
        // request instead of propagating.
        try {
            validateFields(state);
            // update expiration time, if there is none, default to EXPIREDAYS days from now
            if (state.expirationMicros == null) {
                // With EXPIREDAYS at 30, this adds 30 × 86,400,000,000 = 2,592,000,000,000
                // microseconds to the current UTC time. EXPIREDAYS is read at each post, so
                // changing it affects only later posts.
                state.expirationMicros = RestHelper.getNowMicrosUtc()
                        + TimeUnit.MICROSECONDS.convert(EXPIREDAYS,
                                TimeUnit.DAYS);
                // The updated state is written back so that the body passed on to super.onPost
                // carries the new expiration.
                postRequest.setBody(state);
            }

            super.onPost(postRequest);
        } catch (Exception e) {
            postRequest.fail(e);
        }
    }

    private void validateFields(DifferenceResultState state) throws Exception {
        // Only presence is checked; the contents of input and deviceReference are not examined.
        if (state.input == null || state.deviceReference == null) {
            throw new IllegalArgumentException("Invalid input or deviceReference");
        }
    }
}
