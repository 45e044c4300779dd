/*
 * Describes one event analysis task: the time histograms to compute, whether to keep filtered
 * events, and either a single event aggregation source or a multi-tier configuration over a device
 * group. validate requires exactly one of those two sources. It also requires each histogram to
 * cover enough time in total and per bin, and all histograms to agree on being relative to now or
 * absolute. Along the way it fills in a default timestamp property.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventAnalysisTaskState extends TaskItemState {

	public enum MultiTierTaskStatus {
		ENUMERATING_DEVICES, QUERYING_FOR_EVENT_AGGREGATION_TASKS, CREATING_ANALYSIS_TASKS_PER_DEVICE, MONITORING_ANALYSIS_TASKS, FINISHED
	}

	public static class MultiTierTaskConfiguration {

		public static final int PER_DEVICE_TASK_POLLING_INTERVAL = 2;
        public static final int PER_DEVICE_GET_FAILURE_THRESHOLD = 10;
		public static final String URI_PARAM_REMOTE_REF = "remoteRef";

		public RestReference deviceGroupReference;
		public String eventAggregationTaskFilter;
		public MultiTierTaskStatus multiTierTaskStatus;
		/**
		 * Defaults to PER_DEVICE_TASK_POLLING_INTERVAL, which is 2.
		 */
		public int completionCheckIntervalSeconds = PER_DEVICE_TASK_POLLING_INTERVAL;
	}

	/**
	 * 1,000,000 µs is the shortest total span a histogram may cover.
	 */
	public static final long HISTOGRAM_MINIMUM_TIMESPAN_MICROS = TimeUnit.MICROSECONDS.convert(1l, TimeUnit.SECONDS);
	/**
	 * 500,000 µs per bin, held as a double. The bin check therefore compares a long against a
	 * double, and the error message prints the limit as 500000.0.
	 */
	public static final double HISTOGRAM_BIN_MINIMUM_TIMESPAN_MICROS = TimeUnit.MICROSECONDS.convert(500l,
			TimeUnit.MILLISECONDS);

	public List<EventPropertyTimeHistogram> histograms = new ArrayList<>();
	public boolean collectFilteredEvents = false;
	public List<Object> filteredEvents;
	public RestReference eventAggregationReference;
	public MultiTierTaskConfiguration multiTierConfig;
	public String failureMessage;
	public EventAnalyticsIndexMetadata indexMetadata = new EventAnalyticsIndexMetadata();

	/**
	 * Throws IllegalArgumentException at the first rule that fails and may change the body before
	 * doing so.
	 */
	public static void validate(EventAnalysisTaskState body) {
		boolean isRelative = false;
		String workerSuffix = "/worker";
        // Without a single aggregation source, a multi-tier config with a device group reference
        // is required instead.
        if (body.eventAggregationReference == null) {
        	if (body.multiTierConfig == null || body.multiTierConfig.deviceGroupReference == null) {
    			throw new IllegalArgumentException("eventAggregationReference or deviceGroupReference must be supplied");
    		}
        } else {
        	// The aggregation link must point at a task's worker: a path ending in /worker or
        	// /worker/ passes, and one ending in the task id alone fails.
        	String path = body.eventAggregationReference.link.getPath();
        	if (!path.endsWith(workerSuffix) && !path.endsWith(workerSuffix + "/") ) {
        		throw new IllegalArgumentException("eventAggregationReference link is not formatted correctly, expected path ends with <UUID>/worker");
        	}
        }

		// A multi-tier config also needs a device group link and a task filter, and rules out the
		// single aggregation reference.
		if (body.multiTierConfig != null) {
			if (body.multiTierConfig.deviceGroupReference == null || body.multiTierConfig.deviceGroupReference.link == null) {
				throw new IllegalArgumentException("deviceGroupReference.link");
			} else if (body.multiTierConfig.eventAggregationTaskFilter == null) {
				throw new IllegalArgumentException("eventAggregationTaskFilter");
			} else if (body.eventAggregationReference != null) {
				throw new IllegalArgumentException("eventAggregationReference must be null when a deviceGroupReference is supplied");
			}
		}

		if (body.eventAggregationReference != null && body.multiTierConfig != null) {
			throw new IllegalArgumentException("multiTierConfig must be null when a eventAggregationReference is supplied");
		}

		for (EventPropertyTimeHistogram histogram : body.histograms) {
			// The timebase derives both the total span and the per-bin span from the duration, its
			// unit and the bin count. For example, a histogram covering 500 ms fails the first
			// check, and one whose bins each cover 250 ms fails the second.
			EventTimebase timebase = new EventTimebase(
					histogram.durationLength,
					histogram.durationTimeUnit,
					histogram.nBins);
			long timeSpanMicrosUtc = timebase.getTimeSpanUsec();
			if (timeSpanMicrosUtc < HISTOGRAM_MINIMUM_TIMESPAN_MICROS) {
				throw new IllegalArgumentException(
						"timeSpanMicrosUtc less than:" + HISTOGRAM_MINIMUM_TIMESPAN_MICROS);
			}
			long timeSpanPerBinMicroSeconds = timebase.getBinTimeSpanUsec();
			if (timeSpanPerBinMicroSeconds < HISTOGRAM_BIN_MINIMUM_TIMESPAN_MICROS) {
				throw new IllegalArgumentException(
						"timeSpanPerBinMicroSeconds less than: " + HISTOGRAM_BIN_MINIMUM_TIMESPAN_MICROS);
			}
			if (histogram.timestampEventProperty == null) {
				// A missing timestamp property defaults to lastUpdateMicros, which is written back
				// into the body.
				histogram.timestampEventProperty = "lastUpdateMicros";
			}
			if (histogram.sourceEventProperty == null) {
				throw new IllegalArgumentException("sourceEventProperty");
			}

			// Records whether any histogram is relative to now, and the next loop compares each
			// histogram against that. With an empty list, both loops do nothing.
			if (histogram.isRelativeToNow) {
				isRelative = true;
			}
		}

		// do this in a separate loop so that histogram entries always get sanitized regardless of whether this
		// validation errors out or not
		for (EventPropertyTimeHistogram histogram : body.histograms) {
			// Mixing kinds fails here. For example, with one relative and one absolute histogram,
			// isRelative is true after the first loop, so the absolute one does not match.
			if (histogram.isRelativeToNow != isRelative) {
				throw new IllegalArgumentException(
						"All histograms must be of the same type (relative to now or absolute)");
			}
		}
	}
}
