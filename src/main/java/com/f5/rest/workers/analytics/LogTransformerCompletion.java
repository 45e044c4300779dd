/*
 * Completion handler typed to EventItemContainer results, left abstract for callers to implement.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.CompletionHandler;

public abstract class LogTransformerCompletion
        extends
            CompletionHandler<EventItemContainer> {
}
