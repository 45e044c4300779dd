package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestOperation;

/**
 * A basic Transformer strategy that does not Transform any of the parsed entries.
 *
 */
public final class SysLogTransformer implements LogTransformer {
    @Override
    public void transform(TransformerParameters transformerParameters) {
        // Round-trips the container through a RestOperation body and completes with the typed
        // body; entries are not changed here.
        RestOperation operation = RestOperation.create().setBody(transformerParameters.getContainer());
        transformerParameters.getCompletion().completed(operation.getTypedBody(EventItemContainer.class));
    }
}
