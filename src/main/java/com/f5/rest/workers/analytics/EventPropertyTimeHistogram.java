package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;
import com.f5.rest.workers.analytics.filter.EventExpressionParser;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Represents histogram computation over a time window on an event property.
 */
public class EventPropertyTimeHistogram
        extends
            RestWorkerState {

    /**
     * Only the id is the primary key; description is the natural key.
     */
    @RestWorkerStatePrimaryKey
    public UUID id;

    public static enum HistogramMode {
        MAX, // bin contains the (largest) max event property value)
        MIN, // bin contains the (smallest) min event property value)
        SINGLE, // bin contains the most recent event property value read)
        AVERAGE, // bin contains average of the event property value)
        SUM // bin contains the sum of the event property value)
    }

    public static class EventPropertyHistogramBin {
        public long updateCount; // the number of events read for the bin)

        public double totalValue; // the total value of the bin)

        public double currentValue; // the current value of the bin)

        // This start and end time are defined for wall clock based
        // histogramming (i.e., query range explicitly specified by user)
        public long lowerBoundMicrosUtc;
        public long upperBoundMicrosUtc;

        // When this is not null , the bin does not have start and end times.
        // Instead it is a continous stream of events based bin.
        public Long lastUpdateTimeMicrosUtc;

        public List<EventAggregationRestReference> resultReferences; // references

        // to result event containers)
    }

    public static enum SelectionQueryType {
        ODATA
    }

    /**
     * How the values of the events are combined within a bin.
     */
    public HistogramMode mode = HistogramMode.SINGLE;

    /**
     * ODATA is the only value, so this default never varies.
     */
    public SelectionQueryType selectionQueryType = SelectionQueryType.ODATA;

    /**
     * The OData Filter string to use to select histogram items.
     */
    public String eventFilter;

    public String timestampEventProperty;

    public String orderByEventProperty;

    public boolean hasDescendingOrderedURIs;

    public Boolean isOrderedAscending;

    public String timestampFormat;

    public String sourceEventProperty;

    @RestWorkerStateNaturalKey
    public String description;

    public String eventSourceFilter;

    // When set to false, the time range of the histogram is wall clock time
    // based. Else, this is a constantly increasing histogram matching a real
    // time clock.
    public boolean isRelativeToNow = false;

    /**
     * Microseconds since the epoch, UTC, like the bin bounds.
     */
    public long timeUpperBoundMicrosUtc;

    // the next two define the durationTime for wall clock based and sliding
    // window based histogram
    public TimeUnit durationTimeUnit;
    /**
     * This value is interpreted in durationTimeUnit. EventTimebase converts the pair to
     * microseconds.
     */
    public long durationLength; // aka: windowLength for sliding window

    public int nBins; // aka: number of slots for sliding window

    public long totalEventCount;

    /**
     * The result of executing this histogram.
     */
    public List<EventPropertyHistogramBin> bins;

    /**
     * Nullable; null means no value was supplied.
     */
    public Long maxResultCount;

    /**
     * Transient fields are skipped by serialization, so after a histogram is deserialized these
     * caches must be rebuilt.
     */
    transient EventExpressionParser cachedParser;

    transient EventTimebase timeBase; // cached time base for the histogram

    /**
     * Validates the bin configuration of a histogram.
     * 
     * @param histogram
     *            The histogram to be validated.
     * @param state
     *            The analaytics task state that has this histogram defined. This
     *            is used for a more informative error message.
     */
    public static void validate(EventPropertyTimeHistogram histogram,
            EventAnalysisTaskState state) {
        // nBins of 0 would divide by zero in EventTimebase.getBinTimeSpanUsec. The check rejects
        // exactly zero.
        if (histogram.nBins == 0) {
            throw new IllegalArgumentException(
                    String.format("Number of bins must be greater than 0 in analytics task %s",
                            state.selfLink));
        }
        // A relative histogram with a single bin is rejected. Each error message names the task
        // selfLink.
        if (histogram.isRelativeToNow && histogram.nBins == 1) {
            throw new IllegalArgumentException(
                    String.format("For real time(relative) histograms, number of bins must be greater than 1 in analytics task %s",
                            state.selfLink));
        }
    }
}
