/*
 * One aggregated report row: the dimension name/value pairs it groups by, with their metric
 * values.
 */
package com.f5.rest.workers.analytics.avr;

import java.util.ArrayList;

public class AvrAggregatedResults {
	 public ArrayList<AvrDimensionElement> dimensions;
     public ArrayList<AvrMetricValue> metricValues;   
}
