package com.f5.rest.common;

/**
 * Base class for common processing of a getting an item forward to its owning collection.
 * Responds with a 404 NOT FOUND status if the target of the forward
 * couldn't be loaded.
 *
 */
abstract class RestCollectionItemLoadedCompletion extends RestRequestCompletion {

    public final RestOperation request;

    public RestCollectionItemLoadedCompletion(RestOperation request) {
        this.request = request;
    }

    @Override
    public void completed(RestOperation response) {
        processForward(response);
    }

    /**
     * Every load failure maps to 404 regardless of its cause.
     */
    @Override
    public void failed(Exception ex, RestOperation response) {
        // Any failure to load the item is reported as a 404
        request.setStatusCode(404);
        request.fail(ex);
    }

    /**
     * If request is successful, subclasses use this template method to continue
     *  processing the GET.
     */
    public abstract void processForward (RestOperation response);
}
