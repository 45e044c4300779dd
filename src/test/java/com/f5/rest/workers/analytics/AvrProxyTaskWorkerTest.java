/*
 * Starts the reporting server and the host, then plays the forwarder with a JDK HttpServer that
 * queues each request body it receives and answers 200 with "{}". A Thrift AGGREGATED cpu Request
 * is encoded with TBinaryProtocol, Base64-encoded and posted to avr-proxy-tasks together with the
 * forwarder URL. The test thread then blocks on the queue until the worker's patch arrives. The
 * patch's thriftResponse is decoded back into a ResultSet, and its rows are compared with the
 * per-blade maximum of max_cpu_util computed from stubs/avr-samples.json, the same file the
 * reporting server reads.
 */
package com.f5.rest.workers.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.f5.avr.reporter.request.Request;
import com.f5.avr.reporter.request.RequestType;
import com.f5.avr.reporter.response.ResultSet;
import com.f5.avr.reporter.response.Row;
import com.f5.rest.workers.HostTestSupport;
import com.f5.rest.workers.analytics.avr.AvrReportTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;

/**
 * A proxy task runs a Thrift request on the reporting server and patches the encoded answer back
 * to its forwarder (here an HTTP server of the test).
 */
public class AvrProxyTaskWorkerTest {

    @Test
    public void runReportAnswerGoesToTheForwarder() throws Exception {
        AvrReportTest.startReportServer();
        HostTestSupport.start();
        // Waits until the proxy task collection answers before posting to it.
        HostTestSupport.waitFor("/shared/analytics/avr-proxy-tasks", 60);

        // The handler adds on the server's thread while the test thread polls, so a thread-safe
        // blocking queue carries bodies between them; with capacity 4, add would throw once four
        // bodies were unread.
        BlockingQueue<String> patches = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // forwarder URL is built.
        HttpServer forwarder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        forwarder.createContext("/", exchange -> {
            patches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length passed is the byte length of "{}", and closing the exchange ends the
            // reply.
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        forwarder.start();
        try {
            Request request = new Request();
            request.setRequest_type(RequestType.AGGREGATED);
            request.setClient_module("cpu");
            request.setEntities(new ArrayList<>(Arrays.asList("blade")));
            request.setMeasures(new ArrayList<>(Arrays.asList("max_cpu_util")));
            // A TMemoryBuffer grows past its initial 64 bytes and its backing array can be longer
            // than the data, so only the first length() bytes are copied before Base64 encoding.
            TMemoryBuffer out = new TMemoryBuffer(64);
            request.write(new TBinaryProtocol(out));
            String encoded = Base64.getEncoder().encodeToString(Arrays.copyOf(out.getArray(), out.length()));

            // The handler is bound to "/", so the /proxy path of the forwarder URL still reaches
            // it.
            String body = "{\"thriftRequestType\":\"REDUCE_CALL_RUN_REPORT\",\"thriftRequest\":\"" + encoded
                    + "\",\"forwarder\":\"http://127.0.0.1:" + forwarder.getAddress().getPort() + "/proxy\"}";
            // 202 means the task was accepted; the answer only arrives later as a patch at the
            // forwarder.
            assertEquals(202, HostTestSupport.send("POST", "/shared/analytics/avr-proxy-tasks", body).status);

            // Waits at most 20 s; null means no patch arrived in time.
            String patch = patches.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer at the forwarder", patch);
            JsonObject state = JsonParser.parseString(patch).getAsJsonObject();
            assertEquals(patch, "FINISHED", state.get("status").getAsString());

            // Decoding reverses the encoding: Base64 bytes are written into a memory buffer and
            // read as a ResultSet.
            byte[] answer = Base64.getDecoder().decode(state.get("thriftResponse").getAsString());
            TMemoryBuffer in = new TMemoryBuffer(answer.length);
            in.write(answer);
            ResultSet result = new ResultSet();
            result.read(new TBinaryProtocol(in));
            // Re-encoding the parsed result must give exactly as many bytes as were received, so
            // no data follows the ResultSet.
            TMemoryBuffer again = new TMemoryBuffer(64);
            result.write(new TBinaryProtocol(again));
            assertEquals("the answer holds the result set and nothing more", again.length(), answer.length);
            List<String> rows = new ArrayList<>();
            for (Object row : result.getRowset().getRows()) {
                // Keeps the second and third values of each row, which must match "[blade, max]"
                // pairs built from the samples below.
                rows.add(((Row) row).getValues().subList(1, 3).toString());
            }
            // the highest max_cpu_util of the cpu samples of each blade
            Map<String, Double> max = new TreeMap<>();
            for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(HostTestSupport.ROOT.resolve("stubs/avr-samples.json"))))
                    .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("cpu").getAsJsonArray("samples")) {
                JsonObject sample = e.getAsJsonObject();
                // merge with Math::max keeps the largest value per blade; for example, samples
                // 40.0 and 55.0 for blade "1" give "[1, 55.0]". The TreeMap orders blades by name,
                // which the rows must follow.
                max.merge(sample.get("blade").getAsString(), sample.get("max_cpu_util").getAsDouble(), Math::max);
            }
            List<String> want = new ArrayList<>();
            max.forEach((blade, value) -> want.add("[" + blade + ", " + value + "]"));
            assertEquals(want.toString(), rows.toString());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            forwarder.stop(0);
        }
    }
}
