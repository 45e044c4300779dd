package com.f5.rest.common;

/**
 * Forwards every POST, PATCH, DELETE and PUT to a single completion, which must not be null.
 */
class RestWorkerHelperLocalNotify extends RestWorker {
    private final RestRequestCompletion completion;

    public RestWorkerHelperLocalNotify(RestRequestCompletion completion) {
        if (completion == null) {
            throw new IllegalArgumentException("null completion");
        }

        setHelper(true);
        this.completion = completion;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        super.onStart(server);
        createLogger();
    }

    @Override
    protected void onPost(RestOperation request) {
        notify(request);
    }

    @Override
    protected void onPatch(RestOperation request) {
        notify(request);
    }

    @Override
    protected void onDelete(RestOperation request) {
        notify(request);
    }

    @Override
    protected void onPut(RestOperation request) {
        notify(request);
    }

    private void notify(final RestOperation request) {
        // explicitly clone this request
        RestOperation clone = (RestOperation) request.clone();

        // drop the body (payload) of the original request, only the clone is passed on
        request.setBody(null);

        // complete the operation so that the framework can free up this operations resources.
        request.complete();

        try {
            // Exceptions from the completion are only logged, because the request has already been
            // completed.
            completion.completed(clone);
        } catch (Exception e) {
        	getLogger().warning("failed: " + RestHelper.throwableStackToString(e));
        }
    }
}
