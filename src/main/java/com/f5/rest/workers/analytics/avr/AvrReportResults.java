/*
 * Groups a report's time-aggregated rows, time series, existing entities and entity count;
 * entitiesCount has package access, unlike the public lists.
 */
package com.f5.rest.workers.analytics.avr;

import java.util.ArrayList;

public class AvrReportResults {
    /*
     * Report execution result output
     */
    public ArrayList<AvrAggregatedResults> timeAggregated;
    public ArrayList<AvrTimeseriesResults> timeSeries;
    public ArrayList<AvrExistingEntitie> existingEntities;
    AvrEntitiesCount entitiesCount;
}
