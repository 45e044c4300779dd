/*
 * Describes one filter condition on a report metric as plain public fields, with no validation.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrMetricFilter {
    /*
     * Filter on a metric: metric name, predicate and value to compare against.
     */
    public String metricName;
    
    public AvrFilterPredicates.AvrFilterPredicate predicate;
    public String value;
}
