/*
 * Holds a from/to time pair and a list of aggregated results.
 */
package com.f5.rest.workers.analytics.avr;

import java.util.ArrayList;

public class AvrTimeseriesResults {
    public long timeFrom;
    public long timeTo;
    public ArrayList<AvrAggregatedResults> entities;
}
