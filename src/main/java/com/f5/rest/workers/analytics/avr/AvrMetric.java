/*
 * Holds a single metric name as a plain public field.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrMetric {
    public String metricName;

}
