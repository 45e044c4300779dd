/*
 * Creates an aggregation task with the EventAggregationWorkerTest helpers and feeds it five
 * events, each with a ts a chosen number of minutes before a fixed upper bound. It waits until two
 * containers are stored, then runs one analysis with two SUM histograms filtered to host h1: ten
 * one-minute bins and one ten-minute bin. Both expected strings follow from the events table
 * alone; the h2 event with value 100 must never be counted.
 */
package com.f5.rest.workers.analytics;

import static org.junit.Assert.assertEquals;

import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * An analysis task's histogram over the events of one aggregation task, posted one by one and put
 * as a container, some stored in the event container and some still buffered.
 */
public class EventAnalysisWorkerTest {

    @Test
    public void histogramBinsCountTheFilteredEvents() throws Exception {
        EventAggregationWorkerTest.startHost();
        // a threshold of 2 stores the first four events (posted, then put) and keeps the fifth buffered
        String worker = EventAggregationWorkerTest.createTask("{\"itemCountCommitThreshold\":2}");
        // One minute in microseconds.
        long minute = 60000000L;
        // 30 s past a ten-minute boundary: the one-bin histogram's window does not start on one
        long upperMicros = (System.currentTimeMillis() * 1000 / (10 * minute) - 1) * 10 * minute + minute / 2;
        // minutes before the upper bound, host, value
        long[][] events = { { 1, 1, 4 }, { 1, 2, 100 }, { 3, 1, 6 }, { 3, 1, 10 }, { 9, 1, 7 } };
        for (int i = 0; i < 2; i++) {
            // The first two events are posted one at a time; the second one is h2.
            assertEquals(200, HostTestSupport.send("POST", worker, event(events[i], upperMicros - events[i][0] * minute)).status);
        }
        String put = "{\"items\":[" + event(events[2], upperMicros - events[2][0] * minute) + ","
                + event(events[3], upperMicros - events[3][0] * minute) + "]}";
        // Events 3 and 4 arrive together as the items of one PUT.
        assertEquals(200, HostTestSupport.send("PUT", worker, put).status);
        assertEquals(200, HostTestSupport.send("POST", worker, event(events[4], upperMicros - events[4][0] * minute)).status);
        String containers = EventAggregationWorkerTest.path(HostTestSupport.send("GET", worker, null).json().getAsJsonObject()
                .getAsJsonObject("eventItemStoreReference").get("link").getAsString());
        // Two stored containers show the first four events were committed before the analysis
        // runs.
        EventAggregationWorkerTest.poll(containers, s -> s.getAsJsonArray("items").size() == 2);

        JsonObject task = EventAggregationWorkerTest.finishedAnalysis("{\"eventAggregationReference\":{\"link\":\"https://localhost/mgmt"
                + worker + "\"},\"histograms\":[{\"sourceEventProperty\":\"value\",\"timestampEventProperty\":\"ts\","
                + "\"mode\":\"SUM\",\"eventFilter\":\"host eq 'h1'\",\"durationTimeUnit\":\"MINUTES\","
                + "\"durationLength\":10,\"nBins\":10,\"timeUpperBoundMicrosUtc\":" + upperMicros + "},"
                + "{\"sourceEventProperty\":\"value\",\"timestampEventProperty\":\"ts\",\"mode\":\"SUM\","
                + "\"eventFilter\":\"host eq 'h1'\",\"durationTimeUnit\":\"MINUTES\",\"durationLength\":10,\"nBins\":1,"
                + "\"timeUpperBoundMicrosUtc\":" + upperMicros + "}]}");

        JsonObject histogram = task.getAsJsonArray("histograms").get(0).getAsJsonObject();
        // Events 0, 2, 3 and 4 are from h1; event 1 is h2 and is excluded.
        assertEquals(4, histogram.get("totalEventCount").getAsLong());
        List<String> counted = new ArrayList<>();
        for (JsonElement b : histogram.getAsJsonArray("bins")) {
            JsonObject bin = b.getAsJsonObject();
            if (bin.get("updateCount").getAsLong() > 0) {
                // Minutes between the bin's lower bound and the upper bound; for example, the bin
                // holding both 3-minute events sums 6 + 10 = 16.
                long minutesBack = (upperMicros - bin.get("lowerBoundMicrosUtc").getAsLong()) / minute;
                counted.add(minutesBack + ":" + bin.get("updateCount").getAsLong() + "/" + bin.get("currentValue").getAsDouble());
            }
        }
        // bins in time order: 9, 3 and 1 minutes back (lower bounds 9, 3 and 1 full minutes before)
        assertEquals("[9:1/7.0, 3:2/16.0, 1:1/4.0]", counted.toString());
        // one bin: the ten minutes up to the upper bound, all four events of h1
        JsonObject bin = task.getAsJsonArray("histograms").get(1).getAsJsonObject().getAsJsonArray("bins").get(0).getAsJsonObject();
        // Sum of all h1 values: 4 + 6 + 10 + 7 = 27.
        assertEquals("4/27.0", bin.get("updateCount").getAsLong() + "/" + bin.get("currentValue").getAsDouble());
    }

    private static String event(long[] e, long tsMicros) {
        // Builds one event as JSON: host "h" plus e[1], value e[2], and ts in microseconds.
        return "{\"host\":\"h" + e[1] + "\",\"value\":" + e[2] + ",\"ts\":" + tsMicros + "}";
    }
}
