package com.f5.rest.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

/**
 * The tmsh parser: a tmsh command becomes a method, a URI on this host and a body.
 */
public class ShellParserWorkerTest {

    @BeforeClass
    public static void start() throws Exception {
        HostTestSupport.start();
        // The loader starts the jar's workers after it answers; wait for the parser's.
        for (int i = 0; i < 240 && parse("list sys").status == 404; i++) {
            Thread.sleep(250);
        }
    }

    private static HostTestSupport.Response parse(String command) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("command", command);
        return HostTestSupport.send("POST", "/shared/tmsh-parser", body.toString());
    }

    @Test
    public void listBecomesGet() throws Exception {
        HostTestSupport.Response r = parse("list ltm pool");
        assertEquals(r.body, 200, r.status);
        JsonObject parsed = r.json().getAsJsonObject();
        assertEquals("GET", parsed.get("method").getAsString());
        assertEquals("/ltm/pool", URI.create(parsed.get("uri").getAsString()).getPath());
        assertFalse(parsed.has("body"));

        JsonObject show = parse("show ltm pool").json().getAsJsonObject();
        assertEquals("/ltm/pool/stats", URI.create(show.get("uri").getAsString()).getPath());
    }

    @Test
    public void createBecomesPostWithBody() throws Exception {
        HostTestSupport.Response r = parse("create ltm pool p1 json-body {\"name\":\"p1\",\"monitor\":\"http\"}");
        assertEquals(r.body, 200, r.status);
        JsonObject parsed = r.json().getAsJsonObject();
        assertEquals("POST", parsed.get("method").getAsString());
        assertEquals("/ltm/pool/p1", URI.create(parsed.get("uri").getAsString()).getPath());
        assertEquals("{\"name\":\"p1\",\"monitor\":\"http\"}", parsed.get("body").toString());
    }

    @Test
    public void refusesBadCommands() throws Exception {
        HostTestSupport.Response empty = parse("");
        assertEquals(400, empty.status);
        assertTrue(empty.body, empty.body.contains("Command cannot be null or empty"));

        HostTestSupport.Response action = parse("frob ltm pool");
        assertEquals(400, action.status);
        assertTrue(action.body, action.body.contains("Unsupported action frob"));

        HostTestSupport.Response listBody = parse("list ltm pool json-body {}");
        assertEquals(400, listBody.status);
        assertTrue(listBody.body, listBody.body.contains("Body is supported only in create/modify/delete"));
    }
}
