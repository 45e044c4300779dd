/*
 * Chooses a LogTransformer implementation from an aggregation state's syslog configuration.
 */
package com.f5.rest.workers.analytics;

public class LogTransformerFactory {

    /**
     * returns the relevant LogTransformer based on the aggregation state object
     * 
     * @param eventAggregationState
     */
    public static LogTransformer getTransformer(
            EventAggregationState eventAggregationState) {
        // Both the state and its sysLogConfig must be non-null, or IllegalArgumentException is
        // thrown before any transformer is built.
        if (eventAggregationState == null
                || eventAggregationState.sysLogConfig == null)
            throw new IllegalArgumentException(
                    "event aggregation state is null or the sysLogConfig within is null");
        LogTransformer logTransformer = null;
        // A set transformWorkerReference selects BasicTransformer, and a null one falls back to
        // SysLogTransformer; each call returns a new instance.
        if (eventAggregationState.sysLogConfig.transformWorkerReference != null) {
            logTransformer = new BasicTransformer();
        } else {
            logTransformer = new SysLogTransformer();
        }
        return logTransformer;
    }
}
