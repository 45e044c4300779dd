/*
 * One report request and its outcome: features, time range, filter lists, dimensions, metrics,
 * sort order, paging and a results link.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.util.ArrayList;

public class AvrGenerateReportTaskItemState extends TaskItemState {

		 /**
		  * Set from the owning worker on POST, so a client value is overwritten.
		  */
		 public String analyticsModule;
         public ArrayList<String> reportFeatures;
         public AvrTimeRange timeRange; 
         public ArrayList<ArrayList<AvrEntityFilter>> entityFilters;
         public ArrayList<AvrDimension> viewDimensions;
         public ArrayList<AvrMetric> viewMetrics;
         public ArrayList<ArrayList<AvrMetricFilter>> metricFilters;
         public ArrayList<AvrMetricSortOrder> sortByMetrics;
         public AvrPaginationOptions pagination;
         /**
          * When set, deleting the task first sends a DELETE to this link.
          */
         public URI reportResultsLink;
}
