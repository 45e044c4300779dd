package com.f5.rest.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.f5.rest.workers.HostTestSupport;

/** RestCurl's main, run as its own JVM (it exits) against a host started in this JVM. */
public class RestCurlTest {

    private String output;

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
        return "http://localhost:" + HostTestSupport.start("--port=" + WellKnownPorts.RESTJAVAD_PORT);
    }

    @Test
    public void getsPostsDeletesAndFailsOnAnUnknownPath() throws Exception {
        String host = host();
        String users = host + "/shared/authz/users";

        assertEquals(output, 0, restcurl(host + "/shared/time"));
        assertTrue(output, output.contains("\"kind\": \"mgmt:shared:time:resttimestate\""));

        assertEquals(output, 0, restcurl("-d", "{\"name\":\"restcurl-user\",\"password\":\"secret\"}", users));
        assertTrue(output, output.contains("\"selfLink\": \"https://localhost/mgmt/shared/authz/users/restcurl-user\""));

        assertEquals(output, 0, restcurl("-X", "DELETE", users + "/restcurl-user"));
        assertTrue(output, output.contains("\"name\": \"restcurl-user\""));
        assertEquals(output, 1, restcurl(users + "/restcurl-user"));

        assertEquals(output, 1, restcurl(host + "/shared/no-such-path"));
        assertTrue(output, output.contains("\"code\": 404"));
    }

    @Test
    public void deviceTrustAddsATokenThatPublicPathsAccept() throws Exception {
        String users = host() + "/mgmt/shared/authz/users";
        assertEquals(output, 1, restcurl(users));
        assertTrue(output, output.contains("\"code\": 401"));
        assertEquals(output, 0, restcurl("--dtca", users));
        assertTrue(output, output.contains("\"kind\": \"shared:authz:users:userscollectionstate\""));
    }
}
