package com.f5.rest.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.em.icontrol.Interfaces;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.HostTestSupport.Response;
import com.google.gson.JsonObject;

/** The jobs of the worker host itself, through RestWorkerHost's own start. */
public class RestWorkerHostTest {

    private static int port;
    // The user the pass-through trusts on the host's own port, as behind the device's web server.
    private static final String[] ADMIN = { "Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:".getBytes(StandardCharsets.UTF_8)) };

    @BeforeClass
    public static void start() throws Exception {
        port = HostTestSupport.start();
    }

    private static JsonObject json(String method, String path, String body, String... headers) throws Exception {
        Response r = HostTestSupport.send(method, path, body, headers);
        assertTrue(method + " " + path + ": " + r.status + " " + r.body, r.status / 100 == 2);
        return r.json().getAsJsonObject();
    }

    /** Polls a GET until the body contains the text. */
    private static JsonObject waitForBody(String path, String text, int seconds) throws Exception {
        Response r = null;
        for (int i = 0; i < seconds * 4; i++) {
            r = HostTestSupport.send("GET", path, null);
            if (r.status == 200 && r.body.contains(text)) {
                return r.json().getAsJsonObject();
            }
            Thread.sleep(250);
        }
        throw new AssertionError(path + " never contained " + text + ": " + r.body);
    }

    @Test
    public void fileTransferTakesUploadsAndServesPresentationFiles() throws Exception {
        Files.createDirectories(Paths.get(WellKnownPorts.getFileDownloadTempDirectory()));
        Path presentation = Files.createDirectories(Paths.get(WellKnownPorts.getPresentationFileDirectory()));
        String name = "host-test-" + port + ".txt";
        Response up = HostTestSupport.send("POST", "/mgmt/shared/file-transfer/uploads/" + name, "abc",
                ADMIN[0], ADMIN[1], "Content-Range", "0-2/3");
        assertEquals(up.body, 200, up.status);
        Path uploaded = Paths.get(WellKnownPorts.getFileDownloadDirectory(), name);
        assertEquals("abc", new String(Files.readAllBytes(uploaded), StandardCharsets.UTF_8));
        Files.delete(uploaded);

        Path page = Files.write(presentation.resolve(name), "page".getBytes(StandardCharsets.UTF_8));
        try {
            Response r = HostTestSupport.send("GET", "/mgmt/shared/presentation/" + name, null, ADMIN);
            assertEquals(r.body, 200, r.status);
            assertEquals("page", r.body);
        } finally {
            Files.delete(page);
        }
    }

    @Test
    public void diagnosticsAnswersRuntimeAndTakesLogLevels() throws Exception {
        JsonObject all = json("GET", "/shared/diagnostics", null);
        assertEquals(port, all.getAsJsonObject("hostParameters").get("port").getAsInt());
        assertTrue(all.has("severeLogs"));
        assertTrue(json("GET", "/shared/diagnostics/runtime", null).get("jvmThreadCount").getAsInt() > 0);

        json("PATCH", "/shared/diagnostics", "{\"workerLogLevel\":\"INFO\"}");
        assertEquals("INFO", json("GET", "/shared/diagnostics", null).get("workerLogLevel").getAsString());

        // a bad path gets a severe line from the loader and a warning for the failed request, in
        // the files that the logs path reads
        HostTestSupport.send("POST", "/shared/loader",
                "{\"className\":\"com.f5.rest.workers.shared.RestTimeWorker\",\"uriPath\":\"/bad path " + port + "\"}");
        JsonObject logs = waitForBody("/shared/diagnostics/logs", "bad path " + port, 10);
        assertTrue(logs.get("severeLogs").toString().contains("for path /bad path " + port));
        assertTrue(logs.get("warningLogs").toString().contains("localhost:" + port + "/shared/loader"));
    }

    @Test
    public void inflateReturnsTheBodyOfEachUriAndNullForUnknownOnes() throws Exception {
        JsonObject r = json("POST", "/shared/inflate",
                "{\"items\":[\"https://localhost/mgmt/shared/time\",\"https://localhost/mgmt/shared/no-such\"]}", ADMIN);
        assertEquals("mgmt:shared:time:resttimestate",
                r.getAsJsonArray("items").get(0).getAsJsonObject().get("kind").getAsString());
        assertTrue(r.getAsJsonArray("items").get(1).isJsonNull());
    }

    @Test
    public void serverWorkerListsTheUriMap() throws Exception {
        JsonObject r = json("GET", "/shared/server/" + port, null);
        assertEquals(port, r.get("port").getAsInt());
        assertTrue(r.get("uriMappings").toString().contains("\"/shared/loader\""));
    }

    @Test
    public void loaderStartsEveryWorkerOfTheJarAndOnePostedByClassName() throws Exception {
        JsonObject entries = json("GET", "/shared/loader", null).getAsJsonObject("entries");
        // every public worker class with a WORKER_URI_PATH that the built classes hold
        Path classes = Paths.get("target/classes");
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$"))::iterator) {
                String name = classes.relativize(p).toString().replace(".class", "").replace('/', '.');
                Class<?> c = Class.forName(name, false, getClass().getClassLoader());
                if (!Modifier.isPublic(c.getModifiers()) || !RestWorker.class.isAssignableFrom(c) || c == RestWorker.class) {
                    continue;
                }
                Field f;
                try {
                    f = c.getField("WORKER_URI_PATH");
                } catch (NoSuchFieldException e) {
                    continue;
                }
                if (Modifier.isStatic(f.getModifiers()) && f.get(null) != null
                        && !entries.has(RestHelper.normalizeUriPath((String) f.get(null)))) {
                    missing.add(name);
                }
            }
        }
        assertEquals("workers not started", new ArrayList<String>(), missing);

        json("POST", "/shared/loader",
                "{\"className\":\"com.f5.rest.workers.shared.RestTimeWorker\",\"uriPath\":\"/test/loaded-time\"}");
        assertTrue(json("GET", "/test/loaded-time", null).has("nowMicrosUtc"));
        assertTrue(json("GET", "/shared/loader", null).getAsJsonObject("entries").has("/test/loaded-time"));

        // a clone of a worker the loader enumerated, and a class that is no worker
        json("POST", "/shared/loader", "{\"isCloningRequest\":true,\"uriPath\":\"/test/cloned-time\","
                + "\"sourceWorkerReference\":{\"link\":\"http://localhost:" + port + "/shared/time\"}}");
        assertTrue(json("GET", "/test/cloned-time", null).has("nowMicrosUtc"));
        assertEquals(400, HostTestSupport.send("POST", "/shared/loader",
                "{\"className\":\"java.lang.String\",\"uriPath\":\"/test/string\"}").status);
    }

    @Test
    public void forwarderMappingForwardsThroughMgmtUntilDeleted() throws Exception {
        json("POST", "/forwarder", "{\"external\":\"/mgmt/test/fwd-time\",\"internal\":\"/shared/time\",\"port\":" + port + "}");
        assertTrue(json("GET", "/forwarder", null).getAsJsonObject("uriMappings").has("/mgmt/test/fwd-time"));

        assertTrue(json("GET", "/mgmt/test/fwd-time", null, ADMIN).has("nowMicrosUtc"));
        // query keys reach the worker as they were sent
        assertEquals("[{\"property\":\"a b\",\"value\":\"1\"}]",
                json("GET", "/mgmt/shared/echo-query?a%20b=1", null, ADMIN).get("properties").toString());
        // no user: the permission check refuses it
        assertEquals(401, HostTestSupport.send("GET", "/mgmt/test/fwd-time", null).status);

        assertEquals(200, HostTestSupport.send("DELETE", "/forwarder?external=/mgmt/test/fwd-time", null).status);
        assertFalse(json("GET", "/forwarder", null).getAsJsonObject("uriMappings").has("/mgmt/test/fwd-time"));
        assertEquals(404, HostTestSupport.send("GET", "/mgmt/test/fwd-time", null, ADMIN).status);
    }

    @Test
    public void sandboxStartsAChildHostAndDeleteStopsIt() throws Exception {
        // the shared jar folder: the jars of the test classpath
        Path lib = Files.createDirectories(HostTestSupport.runDir().resolve("lib"));
        for (String entry : HostTestSupport.classPath().split(File.pathSeparator)) {
            Path jar = Paths.get(entry);
            if (entry.endsWith(".jar") && Files.isRegularFile(jar)) {
                Files.copy(jar, lib.resolve(jar.getFileName()));
            }
        }
        Response created = HostTestSupport.send("POST", "/shared/sandboxes", "{\"name\":\"sb\",\"hostParams\":{"
                + "\"workerJarDirectory\":\"" + HostTestSupport.runDir().resolve("workers") + "\",\"sharedJarDirectory\":\"" + lib + "\"}}");
        String id = created.json().getAsJsonObject().get("id").getAsString();
        try {
            assertEquals(202, created.status);
            JsonObject sandbox = waitForBody("/shared/sandboxes/" + id, "SANDBOX_ACTIVE", 120);
            int childPort = sandbox.getAsJsonObject("hostParams").get("port").getAsInt();
            HttpResponse<String> r = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + childPort + "/shared/diagnostics")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, r.statusCode());
            assertTrue(r.body().contains("\"sandboxId\":\"" + id + "\""));
        } finally {
            json("DELETE", "/shared/sandboxes/" + id, null);
        }
        JsonObject deleted = waitForBody("/shared/sandboxes/" + id, "DELETED", 10);
        int childPort = deleted.getAsJsonObject("hostParams").get("port").getAsInt();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", childPort)) {
                assertTrue("the sandbox host still answers", i < 120);
                Thread.sleep(250);
            } catch (ConnectException e) {
                break;
            }
        }
    }

    @Test
    public void coordinatorCreatesAndDeletesTasks() throws Exception {
        String id = json("POST", "/shared/coordinator", "{\"description\":\"t\"}").get("id").getAsString();
        assertEquals("CREATED", json("GET", "/shared/coordinator/" + id, null).get("stage").getAsString());
        assertTrue(json("GET", "/shared/coordinator", null).toString().contains(id));
        json("DELETE", "/shared/coordinator", "{\"id\":\"" + id + "\"}");
        assertFalse(json("GET", "/shared/coordinator", null).toString().contains(id));
    }

    @Test
    public void coordinationTaskEnrollsWorkersAfterItStarted() throws Exception {
        json("POST", "/shared/loader",
                "{\"className\":\"com.f5.rest.workers.shared.RestTimeWorker\",\"uriPath\":\"/test/coordinated-time\"}");
        String task = "/shared/coordinator/" + json("POST", "/shared/coordinator", "{\"description\":\"t\"}").get("id").getAsString();
        json("PATCH", task, "{\"stage\":\"STARTED\"}");
        assertEquals("UPDATING", json("PATCH", task, "{\"stage\":\"UPDATING\",\"workerReferences\":[{\"link\":"
                + "\"http://localhost:" + port + "/test/coordinated-time\"}]}").get("stage").getAsString());
    }

    @Test
    public void differencerComparesTwoStates() throws Exception {
        assertEquals("EQUAL", json("POST", "/shared/differencer",
                "{\"stateA\":{\"a\":1},\"stateB\":{\"a\":1}}").get("result").getAsString());
        JsonObject r = json("POST", "/shared/differencer", "{\"stateA\":{\"items\":[{\"selfLink\":\"a\"}]},"
                + "\"stateB\":{\"items\":[{\"selfLink\":\"a\"},{\"selfLink\":\"b\"}]}}");
        assertEquals("NOT_EQUAL", r.get("result").getAsString());
        assertTrue(r.get("perCollectionItemsAdded").toString().contains("\"b\""));
        assertEquals(400, HostTestSupport.send("POST", "/shared/differencer", "{\"stateA\":{}}").status);
    }

    @Test
    public void cacheAnswersACachedReference() throws Exception {
        JsonObject item = json("POST", "/mgmt/shared/cache",
                "{\"reference\":{\"link\":\"https://localhost/mgmt/shared/time\"},\"refreshIntervalMilliSeconds\":60000}", ADMIN);
        String path = URI.create(item.get("selfLink").getAsString()).getPath();
        JsonObject first = json("GET", path, null, ADMIN);
        assertEquals("mgmt:shared:time:resttimestate", first.get("kind").getAsString());
        // the second answer comes from the cache
        assertEquals(first, json("GET", path, null, ADMIN));
    }

    @Test
    public void aPrivateServerOnAnAssignedPortListensOnLoopbackOnly() throws Exception {
        InetAddress other = null;
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                other = nic.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress() ? a : other;
            }
        }
        Assume.assumeNotNull(other);
        RestServer server = new RestServer(0);
        server.start();
        try (Socket s = new Socket(other, server.getPort())) {
            fail("reached from " + other);
        } catch (ConnectException e) {
            // refused
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void heapDumpWritesTheFile() throws Exception {
        Path dump = HostTestSupport.runDir().resolve("test.hprof");
        json("POST", "/shared/diagnostics/heap-dump", "{\"fullPath\":\"" + dump + "\",\"liveObjectsOnly\":true}");
        for (int i = 0; i < 240 && !(Files.exists(dump) && Files.size(dump) > 0); i++) {
            Thread.sleep(250);
        }
        assertTrue(Files.size(dump) > 0);
        Files.delete(dump);
    }

    @Test
    public void everyWorkerAnswersItsHelperPaths() throws Exception {
        json("GET", "/shared/time/available", null);
        assertTrue(json("GET", "/shared/time/stats", null).has("entries"));
        assertEquals("shared:time:resttimestate", json("GET", "/shared/time/example", null).get("kind").getAsString());
        assertTrue(json("GET", "/shared/time/subscriptions", null).has("subscribers"));
    }

    @Test
    public void tocAnswersTheRestUiPageOfTheWebServer() throws Exception {
        HostTestSupport.startWebServer();
        Response r = HostTestSupport.send("GET", "/toc", null);
        assertEquals(r.body, 200, r.status);
        assertTrue(r.body, r.body.contains("<title>REST API"));
    }

    @Test
    public void soapProxyAnswersTheDevicesVersionAndUsersAndAFaultForAnUnknownCall() throws Exception {
        HostTestSupport.startWebServer();
        json("POST", "/shared/authz/users", "{\"name\":\"soap-user\",\"password\":\"pw\"}");
        String version = new Interfaces("localhost", "admin", "").getManagementDevice().get_version();
        Response r = soap("Management/Device", "get_version");
        assertTrue(r.body, r.status == 200 && r.body.contains(">" + version + "</return>"));
        r = soap("Management/UserManagement", "get_list");
        assertTrue(r.body, r.status == 200 && r.body.contains(">soap-user</name>"));
        r = soap("System/Cluster", "get_list");
        assertTrue(r.body, r.status == 500 && r.body.contains("<faultstring>Unknown method"));
    }

    private static Response soap(String portType, String method) throws Exception {
        return HostTestSupport.send("POST", "/shared/tm/local-icontrol-soap-proxy",
                "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><m:" + method
                        + " xmlns:m=\"urn:iControl:" + portType + "\"/></e:Body></e:Envelope>");
    }

    @Test
    public void selfCheckGetsTheWebServerWithoutARefusedConnection() throws Exception {
        HostTestSupport.startWebServer();
        Path dir = Files.createTempDirectory("self-check");
        int selfCheckPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            selfCheckPort = socket.getLocalPort();
        }
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens=java.base/java.lang=ALL-UNNAMED", "-Drestjavad.confDirectory=" + HostTestSupport.ROOT.resolve("conf"),
                "-Drestjavad.trafficInterfaceAddress=127.0.0.1", "-cp", HostTestSupport.classPath(), RestWorkerHost.class.getName(),
                "--port=" + selfCheckPort, "--validationIterationCount=1", "--workerJarDirectory=" + dir,
                "--storageDirectory=" + dir.resolve("storage"), "--configIndexDirectory=" + dir.resolve("index"))
                .redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String out = Files.readString(dir.resolve("out"));
        assertEquals(out, 0, p.exitValue());
        assertTrue(out, out.contains("validateThirdPartyServer, done") && !out.contains("Connection refused"));
    }
}
