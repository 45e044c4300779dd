/*
 * Checks cpu report tasks against a reporting server that this test starts in the JVM on port
 * 9090, fed from the same samples file the test reads. The class setup starts that server first
 * and the host second, then waits for the report task collection. The run helper posts a one-week,
 * time-aggregated report on the cpu dimension and polls until FINISHED or FAILED. One test
 * recomputes each core's average utilisation and tick sum from the samples and compares them with
 * the result rows, then checks that a client cannot POST results itself. The other checks the
 * error text for an unknown metric.
 */
package com.f5.rest.workers.analytics.avr;

import static org.junit.Assert.assertEquals;

import com.f5.avr.reporter.ReportServer;
import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A cpu report task: its rows are computed by the reporting server (the stand-in, on
 * localhost:9090 where the workers look for it) from the samples of stubs/avr-samples.json.
 */
public class AvrReportTest {

    static final String TASKS = "/tm/analytics/cpu/generate-report";

    @BeforeClass
    public static void start() throws Exception {
        startReportServer();
        HostTestSupport.start();
        HostTestSupport.waitFor(TASKS, 60);
    }

    /** Starts the reporting server stand-in in this JVM, unless one already listens on 9090. */
    public static void startReportServer() throws Exception {
        // If a server from an earlier test class already listens, it is reused rather than started
        // twice.
        if (!HostTestSupport.listening(9090)) {
            Thread server = new Thread(() -> {
                try {
                    ReportServer.main(new String[] { "--port=9090", "--data=stubs/avr-samples.json" });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // A daemon thread keeps the server from holding the JVM open after the tests end.
            server.setDaemon(true);
            server.start();
        }
        // Waits up to 40 checks 250 ms apart, about 10 seconds. It does not fail if nothing ever
        // listens; the report task would fail later instead.
        for (int i = 0; i < 40 && !HostTestSupport.listening(9090); i++) {
            Thread.sleep(250);
        }
    }

    @Test
    public void cpuReportRowsComeFromTheSamples() throws Exception {
        JsonObject task = run("\"viewMetrics\":[{\"metricName\":\"avg-cpu-util\"},{\"metricName\":\"cpu-ticks\"}]");
        assertEquals(task.toString(), "FINISHED", task.get("status").getAsString());

        // the expected rows: average and sum per cpu core over all samples
        Map<String, double[]> expected = new TreeMap<>();
        JsonObject cpu = JsonParser.parseString(new String(Files.readAllBytes(HostTestSupport.ROOT.resolve("stubs/avr-samples.json"))))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("cpu");
        for (JsonElement e : cpu.getAsJsonArray("samples")) {
            JsonObject sample = e.getAsJsonObject();
            double[] row = expected.computeIfAbsent(sample.get("cpu_core").getAsString(), k -> new double[3]);
            row[0]++;
            row[1] += sample.get("avg_cpu_util").getAsDouble();
            row[2] += sample.get("cpu_ticks").getAsDouble();
        }

        String results = task.get("reportResultsLink").getAsString().replaceFirst("^https://localhost/mgmt", "");
        Map<String, String> got = new LinkedHashMap<>();
        for (JsonElement r : HostTestSupport.send("GET", results, null).json().getAsJsonObject()
                .getAsJsonObject("results").getAsJsonArray("timeAggregated")) {
            JsonObject row = r.getAsJsonObject();
            JsonObject dimension = row.getAsJsonArray("dimensions").get(0).getAsJsonObject();
            // A row whose first dimension has no value is skipped.
            if (!dimension.has("value")) {
                continue; // the total row
            }
            StringBuilder values = new StringBuilder();
            for (JsonElement m : row.getAsJsonArray("metricValues")) {
                // Values arrive as strings; parsing them as doubles gives the same text form as
                // the expected sums, so 300 becomes 300.0.
                values.append(m.getAsJsonObject().get("metricName").getAsString()).append('=')
                        .append(Double.parseDouble(m.getAsJsonObject().get("value").getAsString())).append(' ');
            }
            got.put(dimension.get("value").getAsString(), values.toString().trim());
        }
        Map<String, String> want = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : expected.entrySet()) {
            double[] v = e.getValue();
            // The average is rounded to two decimals. For example, samples 10, 20 and 25 give 55/3
            // = 18.333, and Math.round(1833.3) / 100.0 = 18.33. Ticks are the plain sum.
            want.put(e.getKey(), "avg-cpu-util=" + Math.round(v[1] / v[0] * 100) / 100.0 + " cpu-ticks=" + v[2]);
        }
        // Map equality ignores entry order, so the order of result rows does not matter.
        assertEquals(want, got);

        // only the report tasks of this host store results: a client's POST is refused, even with
        // a local Referer
        HostTestSupport.Response r = HostTestSupport.send("POST", "/mgmt/tm/analytics/cpu/report-results",
                "{\"analyticsModule\":\"cpu\"}", "Authorization", "Basic YWRtaW46", "Referer", "http://localhost/");
        assertEquals(r.body, 400, r.status);
    }

    @Test
    public void unknownMeasureFailsTheTask() throws Exception {
        JsonObject task = run("\"viewMetrics\":[{\"metricName\":\"no-such-metric\"}]");
        assertEquals("FAILED", task.get("status").getAsString());
        assertEquals("Failed to prepare a report to run: Invalid metric name no-such-metric",
                task.get("errorMessage").getAsString());
    }

    /** Runs a time-aggregated report on the cpu cores over the last week and waits for its end. */
    private static JsonObject run(String metrics) throws Exception {
        // Microseconds; 7 * 86400000000 is one week in microseconds.
        long now = System.currentTimeMillis() * 1000;
        String body = "{\"reportFeatures\":[\"time-aggregated\"],\"viewDimensions\":[{\"dimensionName\":\"cpu\"}]," + metrics
                + ",\"timeRange\":{\"from\":" + (now - 7 * 86400000000L) + ",\"to\":" + now + "}}";
        HostTestSupport.Response r = HostTestSupport.send("POST", TASKS, body);
        assertEquals(r.body, 202, r.status);
        String task = TASKS + "/" + r.json().getAsJsonObject().get("id").getAsString();
        JsonObject state = null;
        // Up to 80 polls 250 ms apart; any status other than FINISHED or FAILED keeps waiting.
        for (int i = 0; i < 80; i++) {
            state = HostTestSupport.send("GET", task, null).json().getAsJsonObject();
            String status = state.get("status").getAsString();
            if (status.equals("FINISHED") || status.equals("FAILED")) {
                return state;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("report not done: " + state);
    }
}
