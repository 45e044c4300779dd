/*
 * Base for operation callbacks that makes subclasses implement both the success and the failure
 * method of CompletionHandler.
 */
package com.f5.rest.common;

/**
 * Callback for the outcome of a {@link RestOperation}. Exactly one of the two methods is called
 * for each operation.
 */
public abstract class RestRequestCompletion extends CompletionHandler<RestOperation> {

    public RestRequestCompletion() {
    }

    @Override
    public abstract void completed(RestOperation operation);

    @Override
    public abstract void failed(Exception ex, RestOperation operation);
}
