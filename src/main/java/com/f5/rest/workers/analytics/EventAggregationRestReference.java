/*
 * Reference to an event aggregation resource that also carries lower and upper conversion
 * date-time bounds, held as strings, and the number of events it covers.
 */
package com.f5.rest.workers.analytics;

import com.f5.rest.common.RestReference;

import java.net.URI;

public class EventAggregationRestReference extends RestReference {
    private String eventConversionDateTimeLowerBound;
    private String eventConversionDateTimeUpperBound;
    private int eventCount;

    /**
     * Leaves the link and all three fields unset, and runs none of the checks that the full
     * constructor applies.
     */
    public EventAggregationRestReference() {

    }

    /**
     * Rejects a null uri, a null or empty bound, or a count of zero, and names the offending
     * argument in the exception message. The uri is stored in the inherited link field.
     */
    public EventAggregationRestReference(
            URI uri,
            String eventConversionDateTimeLowerBound,
            String eventConversionDateTimeUpperBound, int eventCount) {
        if (uri == null) {
            throw new IllegalArgumentException("uri");
        } else if (eventConversionDateTimeLowerBound == null || eventConversionDateTimeLowerBound.isEmpty()) {
            throw new IllegalArgumentException("eventConversionDateTimeLowerBound");
        } else if (eventConversionDateTimeUpperBound == null || eventConversionDateTimeUpperBound.isEmpty()) {
            throw new IllegalArgumentException("eventConversionDateTimeUpperBound");
        } else if (eventCount == 0) {
            throw new IllegalArgumentException("eventCount");
        }
        super.link = uri;
        this.eventConversionDateTimeLowerBound = eventConversionDateTimeLowerBound;
        this.eventConversionDateTimeUpperBound = eventConversionDateTimeUpperBound;
        this.eventCount = eventCount;
    }

    public String getEventConversionDateTimeLowerBound() {
        return eventConversionDateTimeLowerBound;
    }

    public String getEventConversionDateTimeUpperBound() {
        return eventConversionDateTimeUpperBound;
    }

    public int getEventCount() {
        return eventCount;
    }
}
