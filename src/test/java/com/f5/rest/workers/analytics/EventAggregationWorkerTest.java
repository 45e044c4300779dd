/*
 * Runs an aggregation host once for all tests, then drives it over its REST paths: each test
 * creates a task by POSTing JSON to the tasks collection and polls the returned worker path until
 * its state shows what the test needs, such as a bound listener port or a store link. Syslog text
 * is then written over a plain TCP socket, or items are put into another task's container, and the
 * test polls the event container or an analysis task until the events appear. The poll, path and
 * events helpers are shared by every test, and all polling goes through the same bounded retry
 * loop.
 */
package com.f5.rest.workers.analytics;

import static org.junit.Assert.assertEquals;

import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Syslog lines sent to an aggregation task's TCP listener reach its event container, or its index
 * where an analysis task's filter selects them.
 */
public class EventAggregationWorkerTest {

    static final String TASKS = "/shared/analytics/event-aggregation-tasks";

    @BeforeClass
    public static void startHost() throws Exception {
        HostTestSupport.start();
        // Both task collections must answer before any test creates a task, because the analysis
        // test also POSTs to the second one.
        HostTestSupport.waitFor(TASKS, 60);
        HostTestSupport.waitFor("/shared/analytics/event-analysis-tasks", 60);
    }

    @Test
    public void syslogLinesReachTheContainer() throws Exception {
        // Two newline-separated lines of key="value" pairs, so exactly two events are expected.
        // They come back sorted by host, which fixes the order h1 then h2 in the assertion.
        String containers = linesToNewListener("", "host=\"h1\",value=\"5\"\nhost=\"h2\",value=\"7\"\n");
        JsonObject stored = poll(containers, s -> events(s).size() == 2);
        List<String> got = new ArrayList<>();
        for (JsonObject e : events(stored)) {
            got.add(e.get("host").getAsString() + "=" + e.get("value").getAsString());
        }
        assertEquals("[h1=5, h2=7]", got.toString());
    }

    @Test
    public void indexedRfc5424LinesAnswerAFilteredQuery() throws Exception {
        String worker = createTask("{\"itemCountCommitThreshold\":100,\"isIndexingRequired\":true,"
                + "\"sysLogConfig\":{\"tcpListenEndpoint\":\"http://localhost:0\",\"isRfc5424\":true}}");
        // The endpoint is posted with port 0, so polling waits until the worker's state reports
        // the port it actually bound.
        JsonObject state = poll(worker, s -> port(s) != 0);
        StringBuilder lines = new StringBuilder();
        // RFC 5424 timestamps: offsets, Z, fractional seconds
        String[] times = { "2024-01-01T10:00:00-10:00", "2024-01-01T22:00:00-05:00", "2024-01-01T10:00:00Z",
                "2024-01-02T03:00:00.250Z", "2024-01-01T10:00:00+01:00" };
        for (int i = 0; i < 5; i++) {
            lines.append(String.format("<34>1 %s host%d app 42 ID%d [ex@1 value=\"%d\" kind=\"%s\"] message %d\n",
                    times[i], i, i, i, i % 2 == 1 ? "a" : "b", i));
        }
        sendLines(port(state), lines.toString());

        // One minute past now, converted from milliseconds to microseconds, so the single
        // ten-minute bin spans from nine minutes before now to one minute after.
        long upperMicros = (System.currentTimeMillis() + 60000) * 1000;
        String analysis = "{\"eventAggregationReference\":{\"link\":\"https://localhost/mgmt" + worker + "\"},"
                + "\"histograms\":[{\"sourceEventProperty\":\"value\",\"timestampEventProperty\":\"eventConversionDateTime\","
                + "\"eventFilter\":\"kind eq 'a'\",\"durationTimeUnit\":\"MINUTES\",\"durationLength\":10,\"nBins\":1,"
                + "\"timeUpperBoundMicrosUtc\":" + upperMicros + "}]}";
        // events are indexed once the connection closes: query until they are found
        JsonObject bin = null;
        // At most 40 queries 250 ms apart, each one a fresh analysis task. The loop stops early
        // once the bin counts any update.
        for (int i = 0; i < 40 && (bin == null || bin.get("updateCount").getAsLong() == 0); i++) {
            Thread.sleep(250);
            bin = finishedAnalysis(analysis).getAsJsonArray("histograms").get(0).getAsJsonObject()
                    .getAsJsonArray("bins").get(0).getAsJsonObject();
        }
        assertEquals(2, bin.get("updateCount").getAsLong());
        // The bin links to its stored results; only the local path is kept so it can be read
        // through the host helper.
        String result = path(bin.getAsJsonArray("resultReferences").get(0).getAsJsonObject().get("link").getAsString());
        List<String> hosts = new ArrayList<>();
        for (JsonElement e : HostTestSupport.send("GET", result, null).json().getAsJsonObject().getAsJsonArray("items")) {
            JsonObject event = event(e);
            assertEquals("a", event.get("kind").getAsString());
            hosts.add(event.get("rfc5424HostName").getAsString() + "@"
                    + OffsetDateTime.parse(event.get("dateTime").getAsString()).toInstant());
        }
        assertEquals("[host1@2024-01-02T03:00:00Z, host3@2024-01-02T03:00:00.250Z]", hosts.toString());
    }

    @Test
    public void rfc5424MessageFollowsEveryStructuredDataElement() throws Exception {
        // Two structured-data elements precede the message, so the parser has to skip both to find
        // "hello", and the y field of the second element must still become an event field.
        String containers = linesToNewListener(",\"isRfc5424\":true",
                "<34>1 2024-01-01T10:00:00Z h1 app 42 ID [a@1 x=\"1\"][b@1 y=\"2\"] hello\n");
        JsonObject event = events(poll(containers, s -> events(s).size() == 1)).get(0);
        assertEquals("hello", event.get("rfc5424Msg").getAsString());
        assertEquals("2", event.get("y").getAsString());
    }

    @Test
    public void eventsPolledFromALocalSourceReachTheContainer() throws Exception {
        // the source: another task's event container, given as its public https://localhost link
        String source = poll(createTask("{\"name\":\"source\"}"), s -> s.has("eventItemStoreReference"))
                .getAsJsonObject("eventItemStoreReference").get("link").getAsString();
        // the container is registered just after the task's state names it
        poll(path(source), s -> true);
        // One item is put into the source container, which the new task should then drain.
        assertEquals(200, HostTestSupport.send("POST", path(source), "{\"items\":[{\"host\":\"s1\"}]}").status);

        // A threshold of 1 commits each drained item without waiting for more, and the source is
        // polled every 200 ms.
        String worker = createTask("{\"itemCountCommitThreshold\":1,\"eventSourcePollingIntervalMillis\":200,"
                + "\"eventSourceReference\":{\"link\":\"" + source + "\"}}");
        String containers = path(poll(worker, s -> s.has("eventItemStoreReference"))
                .getAsJsonObject("eventItemStoreReference").get("link").getAsString());
        // each drained source item is one event
        JsonObject event = events(poll(containers, s -> events(s).size() == 1)).get(0);
        assertEquals("[{\"host\":\"s1\"}]", event.get("items").toString());
        // Waits until the source container is empty, confirming the items were taken out of it
        // rather than copied.
        poll(path(source), s -> s.getAsJsonArray("items").size() == 0);
    }

    @Test
    public void websafeListenerAnswersAValueWithoutItsParameter() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port number that the task is then told
        // to listen on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        poll(createTask("{\"sysLogConfig\":{\"tcpListenEndpoint\":\"http://localhost:" + port + "\",\"logformat\":\"WEBSAFE\"}}"),
                s -> HostTestSupport.listening(port));
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .POST(HttpRequest.BodyPublishers.ofString("a=1")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
    }

    /** Starts a task listening for syslog lines, sends it the lines and returns its container path. */
    static String linesToNewListener(String moreSysLogConfig, String lines) throws Exception {
        String worker = createTask("{\"itemCountCommitThreshold\":100,"
                + "\"sysLogConfig\":{\"tcpListenEndpoint\":\"http://localhost:0\"" + moreSysLogConfig + "}}");
        JsonObject state = poll(worker, s -> port(s) != 0);
        sendLines(port(state), lines);
        return path(state.getAsJsonObject("eventItemStoreReference").get("link").getAsString());
    }

    static String createTask(String body) throws Exception {
        HostTestSupport.Response r = HostTestSupport.send("POST", TASKS, body);
        assertEquals(r.body, 202, r.status);
        // The worker state lives under the created task's id; a status other than 202 fails the
        // test and shows the response body.
        return TASKS + "/" + r.json().getAsJsonObject().get("id").getAsString() + "/worker";
    }

    static JsonObject finishedAnalysis(String body) throws Exception {
        HostTestSupport.Response r = HostTestSupport.send("POST", "/shared/analytics/event-analysis-tasks", body);
        assertEquals(r.body, 202, r.status);
        String task = "/shared/analytics/event-analysis-tasks/" + r.json().getAsJsonObject().get("id").getAsString();
        // Only FINISHED ends the wait, so a task that stops in any other status runs until poll
        // gives up.
        return poll(task, s -> s.has("status") && s.get("status").getAsString().equals("FINISHED"));
    }

    /**
     * Up to 80 GETs 250 ms apart, about 20 seconds. Non-200 answers are ignored, so paths not yet
     * registered are retried. On timeout the error shows the last 200 body, or null if none
     * arrived.
     */
    static JsonObject poll(String path, Predicate<JsonObject> done) throws Exception {
        JsonObject state = null;
        for (int i = 0; i < 80; i++) {
            HostTestSupport.Response r = HostTestSupport.send("GET", path, null);
            if (r.status == 200) {
                state = r.json().getAsJsonObject();
                if (done.test(state)) {
                    return state;
                }
            }
            Thread.sleep(250);
        }
        throw new AssertionError("not reached at " + path + ": " + state);
    }

    static String path(String link) {
        return URI.create(link).getPath().replaceFirst("^/mgmt", "");
    }

    private static int port(JsonObject state) {
        // URI.getPort gives -1 when the endpoint has no port.
        return URI.create(state.getAsJsonObject("sysLogConfig").get("tcpListenEndpoint").getAsString()).getPort();
    }

    private static void sendLines(int port, String lines) throws Exception {
        // The socket is closed once the bytes are written; the indexed test relies on that close
        // for its events to be indexed.
        try (Socket socket = new Socket("127.0.0.1", port); OutputStream out = socket.getOutputStream()) {
            out.write(lines.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The events of all stored containers, in the order of a "host" field. */
    private static List<JsonObject> events(JsonObject containers) {
        List<JsonObject> events = new ArrayList<>();
        // Two levels: each container in items holds its own items array of events.
        for (JsonElement c : containers.getAsJsonArray("items")) {
            for (JsonElement e : c.getAsJsonObject().getAsJsonArray("items")) {
                events.add(event(e));
            }
        }
        // Compares the JSON text of host, quotes included, and an event without host sorts as
        // "null". List.sort is stable, so events with equal hosts keep their stored order.
        events.sort((a, b) -> String.valueOf(a.get("host")).compareTo(String.valueOf(b.get("host"))));
        return events;
    }

    /** Stored events are JSON objects or JSON text. */
    static JsonObject event(JsonElement e) {
        // Events stored as a string are parsed as JSON text, which must hold an object or the
        // parse fails.
        return e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject();
    }
}
