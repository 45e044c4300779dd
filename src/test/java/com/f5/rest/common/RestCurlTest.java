/*
 * Runs RestCurl's main in a child JVM against a host started in this JVM, then checks the exit
 * code and the captured output. The tests cover plain requests, a device trust token, and the -h
 * mode, which goes through a web server to an https front end. makeCertificate runs first and
 * installs a self-signed keystore as the JVM's default key and trust store. The front end's SSL
 * context takes its certificate from there.
 */
package com.f5.rest.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** RestCurl's main, run as its own JVM (it exits) against a host started in this JVM. */
public class RestCurlTest {

    /**
     * The merged output of the last restcurl run. Every assertion passes it as the message, so a
     * failure shows what RestCurl printed.
     */
    private String output;

    /**
     * Starts the same java binary with this test's class path and sends stdout and stderr into one
     * temp file. The run gets 60 seconds and is killed if it has not ended. The output is read and
     * the file deleted before asserting. The assertion comes before exitValue, so a hung run fails
     * with its output shown instead of exitValue throwing.
     */
    private int restcurl(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", HostTestSupport.classPath(), RestCurl.class.getName()));
        command.addAll(Arrays.asList(args));
        Path out = Files.createTempFile("restcurl", ".out");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        Files.delete(out);
        assertTrue("restcurl did not end: " + output, ended);
        return p.exitValue();
    }

    /** On the default port, where RestCurl asks for its device trust token. */
    private static String host() throws Exception {
        // The host is started with the well-known restjavad port, because that is where RestCurl
        // asks for a device trust token.
        return "http://localhost:" + HostTestSupport.start("--port=" + WellKnownPorts.RESTJAVAD_PORT);
    }

    @Test
    public void getsPostsDeletesAndFailsOnAnUnknownPath() throws Exception {
        String host = host();
        String users = host + "/shared/authz/users";

        // A successful GET exits 0 and prints the formatted reply.
        assertEquals(output, 0, restcurl(host + "/shared/time"));
        assertTrue(output, output.contains("\"kind\": \"mgmt:shared:time:resttimestate\""));

        // -d sends the JSON as the request body, creating the user.
        assertEquals(output, 0, restcurl("-d", "{\"name\":\"restcurl-user\",\"password\":\"secret\"}", users));
        assertTrue(output, output.contains("\"selfLink\": \"https://localhost/mgmt/shared/authz/users/restcurl-user\""));

        // The DELETE reply echoes the deleted user.
        assertEquals(output, 0, restcurl("-X", "DELETE", users + "/restcurl-user"));
        assertTrue(output, output.contains("\"name\": \"restcurl-user\""));
        // Fetching the user after its deletion makes RestCurl exit 1.
        assertEquals(output, 1, restcurl(users + "/restcurl-user"));

        // An unknown path exits 1 and prints the 404 error body.
        assertEquals(output, 1, restcurl(host + "/shared/no-such-path"));
        assertTrue(output, output.contains("\"code\": 404"));
    }

    @Test
    public void deviceTrustAddsATokenThatPublicPathsAccept() throws Exception {
        String users = host() + "/mgmt/shared/authz/users";
        // Without a token the request is refused with 401 and RestCurl exits 1.
        assertEquals(output, 1, restcurl(users));
        assertTrue(output, output.contains("\"code\": 401"));
        // --dtca adds the device trust token, and the same request then succeeds.
        assertEquals(output, 0, restcurl("--dtca", users));
        assertTrue(output, output.contains("\"kind\": \"shared:authz:users:userscollectionstate\""));
    }

    /** An https front end of the host on 127.0.0.22:443, whose certificate this JVM trusts. */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        // The keystore goes in a new temp directory so runs do not clash.
        Path store = Files.createTempDirectory("front").resolve("front.p12");
        assertEquals(0, new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "front", "-keyalg", "RSA", "-dname", "CN=front", "-ext", "san=ip:127.0.0.22",
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor());
        // One PKCS12 file serves as both key store and trust store, so the JVM trusts its own
        // self-signed certificate. This must happen before SSLContext.getDefault is first used.
        for (String kind : new String[] { "keyStore", "trustStore" }) {
            System.setProperty("javax.net.ssl." + kind, store.toString());
            System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
        }
    }

    @Test
    public void hSendsThroughTheWebServerOnPort80ToTheHttpsHost() throws Exception {
        // The host must be up before the web server and the front end forward to it.
        host();
        HostTestSupport.startWebServer();
        // Binds the https front end at the address the certificate names.
        HttpsServer front = HttpsServer.create(new InetSocketAddress("127.0.0.22", 443), 0);
        front.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        // Each /mgmt/ request is passed on to the host with its method, URI and Authorization
        // header. The host's status and body are then returned unchanged.
        front.createContext("/mgmt/", exchange -> {
            try {
                HostTestSupport.Response r = HostTestSupport.send(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        null, "Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
                byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(r.status, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // The handler may throw only IOException, so other failures are wrapped.
                throw new IOException(e);
            } finally {
                // The exchange is closed in every case, so the client is never left waiting.
                exchange.close();
            }
        });
        front.start();
        try {
            // -h sends the request through the web server to the https front end, with admin:admin
            // as credentials.
            assertEquals(output, 0, restcurl("-h", "-u", "admin:admin", "https://127.0.0.22/mgmt/shared/time"));
            assertTrue(output, output.contains("\"kind\": \"mgmt:shared:time:resttimestate\""));
        } finally {
            // Stops at once so port 443 is free for later runs.
            front.stop(0);
        }
    }
}
