/*
 * Compares two JSON states posted to the shared/differencer path and returns their differences.
 * Each POST gets its own ProcessingState, which processNextStep drives through three steps in
 * order: validate, fetch and compute. Each step hands control back to processNextStep when it is
 * done, either directly or from the fetch completions. Either side may be sent inline or as a
 * reference that is fetched from the local server. The post fails with any exception a step throws
 * during this flow.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerStateDifferenceResult;
import com.f5.rest.common.RestWorkerStateDifferencer;

import java.util.ArrayList;
import java.util.List;

/**
 * DifferencerWorker compares two resources and shows the differences between them
 *
 */
public class DifferencerWorker extends RestWorker {
    public final static String WORKER_URI_PATH = "shared/differencer";
    
    @Override
    public void onStart(RestServer server) throws Exception {
        super.onStart(this.getServer());

        registerPublicUri(WORKER_URI_PATH, null);
    }

    @Override
    protected void onPost(RestOperation post) {
        // A fresh state object for each POST keeps concurrent compares apart, since every step
        // reads and writes only through it.
        ProcessingState processingState = new ProcessingState();
        processingState.post = post;
        processingState.requestBody = post.getTypedBody(DifferencerRequest.class);

        processNextStep(processingState);
    }

    /**
     * Declared in the order the steps run; processNextStep moves from one to the next.
     */
    private enum STEPS {
        VALIDATE_INPUT,
        FETCH_DATA,
        COMPUTE_DIFF
    }

    /**
     * Keeps track of what we need to access during async processing
     */
    @SuppressWarnings("WeakerAccess")
    private class ProcessingState {
        /**
         * Starts at validation; processNextStep moves it forward before running each step.
         */
        public STEPS step = STEPS.VALIDATE_INPUT;
        public RestOperation post;
        /**
         * Inline states are filled in here once their references are fetched, so the compute step
         * reads one field for each side.
         */
        public DifferencerRequest requestBody;
    }

    /**
     * Keeps track of what we still have to do, and does it
     *
     * @param processingState state related to current request
     */
    private void processNextStep(ProcessingState processingState) {
        // The step is advanced before its method runs, so when that method calls back into
        // processNextStep the next step runs instead of the same one again. COMPUTE_DIFF is the
        // last step and does not advance.
        try {
            switch (processingState.step) {
                case VALIDATE_INPUT:
                    processingState.step = STEPS.FETCH_DATA;
                    validateInputStep(processingState);
                    break;
                case FETCH_DATA:
                    processingState.step = STEPS.COMPUTE_DIFF;
                    fetchDataStep(processingState);
                    break;
                case COMPUTE_DIFF:
                    computeDiffStep(processingState);
                    break;
                default:
                    throw new Exception("Unknown processing step:" + processingState.step.toString());
            }
        }
        catch (Throwable t) {
            // Catches anything a step throws, including from nested calls back into
            // processNextStep, and fails the original POST with it.
            processingState.post.fail(t);
        }
    }

    /**
     * Perform minimal verification of the input
     *
     * @param processingState state related to current request
     */
    private void validateInputStep(ProcessingState processingState) {
        // Each side needs exactly one source: a reference with no inline object, or an inline
        // object with no reference. Having both missing or both given throws; for example, an
        // inline stateA together with a stateAReference is rejected.
        if ((RestReference.isNullOrEmpty(processingState.requestBody.stateAReference) && processingState.requestBody.stateA == null) ||
            (! RestReference.isNullOrEmpty(processingState.requestBody.stateAReference) && processingState.requestBody.stateA != null)) {
            throw new IllegalArgumentException("Only one of stateAReference OR stateA must be filled in.");
        }

        if ((RestReference.isNullOrEmpty(processingState.requestBody.stateBReference) && processingState.requestBody.stateB == null) ||
            (! RestReference.isNullOrEmpty(processingState.requestBody.stateBReference) && processingState.requestBody.stateB != null)) {
            throw new IllegalArgumentException("Only one of stateBReference OR stateB must be filled in.");
        }

        // Valid input continues to FETCH_DATA on the same call.
        processNextStep(processingState);
    }

    private void fetchDataStep(final ProcessingState processingState) {
        // Counts the references to fetch, from 0 to 2. This count sizes the multi-completion so
        // that it fires once after every fetch reports.
        int fetchCount = 0;

        if (! RestReference.isNullOrEmpty(processingState.requestBody.stateAReference)) {
            fetchCount++;
        }

        if (! RestReference.isNullOrEmpty(processingState.requestBody.stateBReference)) {
            fetchCount++;
        }

        // Both sides are inline, so there is nothing to fetch and the flow goes straight to
        // computing.
        if (fetchCount == 0) {
            processNextStep(processingState);
            return;
        }

        final RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(fetchCount) {
            @Override
            protected void completedAll() {
                // Any failed fetch fails the POST with the first recorded failure, and the diff is
                // not computed.
                if (getFailureCount() > 0) {
                    processingState.post.fail((Throwable) getFailures().get(0));
                    return;
                }
                processNextStep(processingState);
            }
        };

        if (! RestReference.isNullOrEmpty(processingState.requestBody.stateAReference)) {
            RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation singleRequest) {
                    // The fetched body overwrites the inline slot, so after this step both sides
                    // are JSON objects however they were sent.
                    processingState.requestBody.stateA = singleRequest.getParsedBody().getAsJsonObject();
                    multiCompletion.completedPending();
                }
                @Override
                public void failed(Exception ex, RestOperation op) {
                    multiCompletion.failedPending(ex);
                }
            };
            // Fetches the referenced resource from this server's own port, sending the posting
            // user's name with an empty password.
            sendGet(RestOperation.create()
                    .setUri(RestHelper.makeLocalUri(processingState.requestBody.stateAReference.link, this.getServer().getPort()))
                    .setBasicAuthorization(processingState.post.getAuthUser(), "")
                    .setCompletion(completion));
        }

        if (! RestReference.isNullOrEmpty(processingState.requestBody.stateBReference)) {
            RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation singleRequest) {
                    processingState.requestBody.stateB = singleRequest.getParsedBody().getAsJsonObject();
                    multiCompletion.completedPending();
                }
                @Override
                public void failed(Exception ex, RestOperation op) {
                    multiCompletion.failedPending(ex);
                }
            };
            sendGet(RestOperation.create()
                    .setUri(RestHelper.makeLocalUri(processingState.requestBody.stateBReference.link, this.getServer().getPort()))
                    .setBasicAuthorization(processingState.post.getAuthUser(), "")
                    .setCompletion(completion));
        }
    }

    private void computeDiffStep(ProcessingState processingState) throws Exception {
        // Runs the differencer on the two JSON objects using the request's settings, which default
        // to a fresh parameter object.
        RestWorkerStateDifferencer differ = RestWorkerStateDifferencer.create()
                .setParams(processingState.requestBody.config)
                .setStateA(processingState.requestBody.stateA)
                .setStateB(processingState.requestBody.stateB)
                .start();
        RestWorkerStateDifferenceResult res = differ.getResult();
        // References are echoed into the result, so they stay null for a side that was given
        // inline.
        res.firstResourceReference = processingState.requestBody.stateAReference;
        res.secondResourceReference = processingState.requestBody.stateBReference;
        // Each added, deleted and changed item is replaced by its JSON text.
        res.itemsAdded = convertToJsonStrings(res.itemsAdded);
        res.itemsDeleted = convertToJsonStrings(res.itemsDeleted);
        res.itemsChanged = convertToJsonStrings(res.itemsChanged);

        processingState.post.setBody(res);
        processingState.post.complete();
    }

    /**
     * Builds a new list of the items' JSON strings in the same order; an empty input yields an
     * empty list.
     */
    private List<Object> convertToJsonStrings(List<Object> items) {
        List<Object> stringItems = new ArrayList<>();
        for (Object o : items) {
            stringItems.add(RestOperation.toJson(o));
        }
        return stringItems;
    }
}
