/*
 * Finishes a pending collection GET once the collection's items have been loaded. completed first
 * copies the loaded body onto the original request through the worker. It then applies $expand,
 * $select and the merge with the worker's state before completing the request. failed passes the
 * error on with a chosen status code.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorkerHelperIndexing;

/**
 * Helper class for collection worker items and expand
 */
class GenericCollectionItemsLoadedCompletion extends RestRequestCompletion {
    // Original request which in this case is a GET for all items in a
    // collection
    public final RestOperation request;
    public String itemId;
    int failedStatusCode;
    boolean isSpecificGenerationQuery = false;
    public GenericCollectionWorker worker;

    /**
     * Uses 400 as the status code reported when loading fails.
     */
    public GenericCollectionItemsLoadedCompletion(RestOperation request, String itemId, GenericCollectionWorker worker) {
        this(request, itemId, 400, worker);
    }

    public GenericCollectionItemsLoadedCompletion(RestOperation request, String itemId, int statusCode,
            GenericCollectionWorker worker) {
        this.request = request;
        this.itemId = itemId;
        this.failedStatusCode = statusCode;
        this.worker = worker;
    }

    public void setIsSpecificGenerationQuery(boolean isSpecificGenerationQuery) {
        this.isSpecificGenerationQuery = isSpecificGenerationQuery;
    }

    @Override
    public void completed(RestOperation restOperation) {

        // The body must be set before expand or select run, since both work on the original
        // request.
        this.worker.setGetCollectionBody(this.request, restOperation);

        // if there are expands, it has to be handled asynchronously, we so
        // triggers expand and the rest is handled in the expand completion
        if (this.request.getParameters().containsKey("$expand")) {
            RestWorkerHelperIndexing.doExpand(this.request, new CompletionHandler<Void>() {

                @Override
                public void completed(Void value) {
                    try {
                        // On this path $select runs after the expand finishes, and the merge with
                        // worker state is not done.
                        if (GenericCollectionItemsLoadedCompletion.this.request.getParameters().containsKey("$select")) {
                            RestWorkerHelperIndexing.doSelect(GenericCollectionItemsLoadedCompletion.this.request);
                        }
                        GenericCollectionItemsLoadedCompletion.this.request.complete();
                    } catch (Exception e) {
                        // Resolves to this handler's own failed, so an error on the expand path
                        // fails the original request.
                        failed(e, null);
                    }
                }

                @Override
                public void failed(Exception ex, Void v) {
                    GenericCollectionItemsLoadedCompletion.this.request.fail(ex);
                }
            }, this.worker);

            return;
        }

        // Without $expand the work is synchronous: select first, then merge collection state into
        // the response items.
        try {
            if (this.request.getParameters().containsKey("$select")) {
                RestWorkerHelperIndexing.doSelect(this.request);
            }
            RestWorkerHelperIndexing.mergeCollectionStateWithItems(this.request, this.worker.state);
        } catch (Exception e) {
            this.request.fail(e);
        }

        // complete only if the request has not been completed already
        if (this.request.getCompletionCount() == 0) {
            this.request.complete();
        }
    }

    @Override
    public void failed(Exception ex, RestOperation restOperation) {
        // The status code is set before fail so the caller sees failedStatusCode, which is 400
        // unless the four-argument constructor chose another.
        this.request.setStatusCode(this.failedStatusCode);

        this.request.fail(ex);
    }

}
