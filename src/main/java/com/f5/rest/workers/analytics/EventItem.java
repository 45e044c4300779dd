package com.f5.rest.workers.analytics;

/**
 * EventItem is the abstraction of a JSON blob of information in the stream of
 * real time processed JSONs.
 */
class EventItem {
    /**
     * Matches the property that ParsedLogCommitter stamps on every committed entry.
     */
    String eventConversionDateTime;
}
