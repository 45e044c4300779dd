/*
 * Sends a batch of parsed events to a separate transform worker in a local REST POST and hands the
 * worker's reply back to the caller. transform only starts the request and returns. The result
 * arrives later through the completion built by getCompletionHandlerForTransformer, which reads
 * the response body as an EventItemContainer and passes it to the completion carried in
 * TransformerParameters. The aggregation state must hold a sysLogConfig, because its
 * transformWorkerReference link names the target worker.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;

import java.net.URI;

public class BasicTransformer implements LogTransformer {

    private RestLogger logger = new RestLogger(BasicTransformer.class, "");

    @Override
    public void transform(TransformerParameters transformerParameters) {
        postToTransformWorker(transformerParameters);
    }

    private void postToTransformWorker(TransformerParameters transformerParameters) {
        // Checked before any request is built, since the target link is read from this
        // configuration. A missing one fails the call synchronously with an exception, not through
        // the completion.
        if (transformerParameters.getEventAggregationState().sysLogConfig == null) {
            throw new IllegalArgumentException("sysLogConfig is null in transformerParameters. Cannot Proceed further");
        }
        // The configured link is turned into a local URI by the parent aggregation worker before
        // the request uses it.
        URI TransformerLocalReferenceLink = transformerParameters.getParentEventAggregationWorker()
                .makeLocalUri(
                        transformerParameters.getEventAggregationState().sysLogConfig.transformWorkerReference.link);
        RestOperation TransformPost = RestOperation.create()
                .setUri(TransformerLocalReferenceLink)
                .setBody(transformerParameters.getContainer())
                .setCompletion(getCompletionHandlerForTransformer(transformerParameters));
        RestRequestSender.sendPost(TransformPost);
    }

    protected RestRequestCompletion getCompletionHandlerForTransformer(TransformerParameters transformerParameters) {
        return new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                transformerParameters.getCompletion()
                        .completed(operation.getTypedBody(EventItemContainer.class));
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // On failure a warning naming the parent worker is written and the caller's
                // completion is told of the failure.
                logger.warningFmt("failure transforming events for EAW %s : %s",
                        transformerParameters.getParentEventAggregationWorker().getSelfLink(),
                        RestHelper.throwableStackToString(ex));
                transformerParameters.getCompletion().failed(ex, null);
            }
        };
    }
}
