/*
 * Keeps a persisted collection of loader-path records, each naming a worker path, and registers
 * every new path with a separate loader worker before storing it. A POST is first checked for a
 * non-empty workerPath and then forwarded to the loader endpoint. Only when that call succeeds is
 * it handed to the base collection's POST handling, so a failed loader call means the record is
 * never stored. Records cannot change once created: PATCH and PUT are always rejected, and DELETE
 * uses the base behaviour.
 */
package com.f5.rest.workers.shared.restnoded;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.workers.storage.KeyNotFoundException;

import java.net.URI;

public class LoaderPathCollectionWorker
        extends RestCollectionWorker<LoaderPathState, LoaderPathCollectionState> {

    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/",
            "nodejs",
            "loader-path-config");

    public static final String JS_LOADER_WORKER_URI_PATH = RestHelper.buildUriPath("shared/",
            "nodejs",
            "loader");

    /**
     * Defaults to the loader path on localhost port 8105. setLoaderWorkerURI can replace it, and
     * the new target applies to POSTs sent after the change.
     */
    private URI loaderWorkerUri = RestHelper.buildUri("http",
            "localhost",
            8105,
            JS_LOADER_WORKER_URI_PATH);

    public void setLoaderWorkerURI(URI uri) {
        loaderWorkerUri = uri;
    }

    public LoaderPathCollectionWorker() {
        super(LoaderPathState.class, LoaderPathCollectionState.class);
    }

    public LoaderPathCollectionWorker(Class<LoaderPathState> itemClass,
            Class<LoaderPathCollectionState> collectionClass) {
        super(itemClass, collectionClass);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setPersisted(true);
        super.setPublic(true);
        super.completeStart(LoaderPathCollectionState.class);
    }

    @Override
    protected void onStartCompleted(final Object loadedState,
            Exception stateLoadEx,
            Exception availabilityEx)
    throws Exception {

        // A KeyNotFoundException during state load is not logged. Any other load error and any
        // availability error is logged as severe, and start-up continues through the base method
        // in every case.
        if (stateLoadEx != null && !(stateLoadEx instanceof KeyNotFoundException)) {
            getLogger().severe(RestHelper.throwableStackToString(stateLoadEx));
        }
        if (availabilityEx != null) {
            getLogger().severe(RestHelper.throwableStackToString(availabilityEx));
        }
        super.onStartCompleted(loadedState, stateLoadEx, availabilityEx);
    }

    @Override
    public void onPost(final RestOperation request) {

        LoaderPathState state = request.getTypedBody(LoaderPathState.class);

        if (state.workerPath != null && !state.workerPath.isEmpty()) {

            RestRequestCompletion completion = new RestRequestCompletion() {

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    getLogger().severe(RestHelper.throwableStackToString(ex));
                    request.fail(ex);
                }

                @Override
                public void completed(RestOperation operation) {
                    finishPost(request);
                }
            };

            // The parsed state object is posted to the loader, not the raw request body, so the
            // loader receives the fields as parsed into LoaderPathState.
            RestOperation loaderRequest = RestOperation.create()
                    .setUri(loaderWorkerUri)
                    .setCompletion(completion)
                    .setBody(state);
            sendPost(loaderRequest);

        } else {
            request.fail(new IllegalArgumentException(
                    "workerPath may not be null or empty"));
        }
    }

    private void finishPost(final RestOperation incomingRequest) {
        super.onPost(incomingRequest);
    }

    @Override
    public void onPatch(RestOperation request) {
        request.fail(
                new IllegalArgumentException("Record is immutable, PATCH not supported"));
    }

    @Override
    public void onPut(RestOperation request) {
        request.fail(
                new IllegalArgumentException("Record is immutable, PUT not supported"));
    }

    @Override
    public void onDelete(RestOperation request) {
        super.onDelete(request);
    }
}
