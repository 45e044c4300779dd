/*
 * Names the metric to sort by; order is held as a free string rather than a SortOrder value.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrMetricSortOrder {
    /*
     * Metric and direction to sort results by.
     */
    
    public enum SortOrder{
       ASCENDING,
       DESCENDING
    }
    
    public String metricName;
    public String order;
}
