/*
 * Pairs a metric name with its string value; the no-argument constructor leaves both fields null,
 * the other sets both.
 */
package com.f5.rest.workers.analytics.avr;

public class AvrMetricValue {
    /*
     * Single metric name/value pair.
     */
    
    public AvrMetricValue() {
        
    }
    
    public AvrMetricValue(String name, String value) {
        this.metricName = name;
        this.value = value;
    }
    
    public String metricName;
    public String value;
}
