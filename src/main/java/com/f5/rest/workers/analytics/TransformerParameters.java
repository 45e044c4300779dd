/*
 * Carries what a LogTransformer needs for one transform call: the parsed event container, the
 * completion that receives the result, the aggregation state and the owning worker. All four
 * fields are set once in the constructor and exposed as is through getters; SysLogTransformer
 * reads only the container and the completion.
 */
package com.f5.rest.workers.analytics;

public final class TransformerParameters {

    private final EventItemContainer container;
    private final LogTransformerCompletion completion;
    private final EventAggregationState eventAggregationState;
    private final EventAggregationWorker parentEAW;

    public TransformerParameters(
            final EventItemContainer container,
            final LogTransformerCompletion completion,
            final EventAggregationState state,
            final EventAggregationWorker parentEAW) {

        this.container = container;
        this.completion = completion;
        this.eventAggregationState = state;
        this.parentEAW = parentEAW;
    }

    public EventItemContainer getContainer() {
        return container;
    }

    public LogTransformerCompletion getCompletion() {
        return completion;
    }

    public EventAggregationWorker getParentEventAggregationWorker() {
        return parentEAW;
    }

    public EventAggregationState getEventAggregationState() {
        return eventAggregationState;
    }

}
