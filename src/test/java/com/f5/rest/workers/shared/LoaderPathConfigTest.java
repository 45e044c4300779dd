/*
 * Starts the node worker daemon in this JVM unless something already listens on its port, then
 * starts a host and posts worker paths to the loader path collection. An existing temporary
 * directory is echoed back and shows up in the listing. A missing directory or an empty string
 * gets 400 with a message and is not stored.
 */
package com.f5.rest.workers.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f5.nodejs.LoaderServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.HostTestSupport;
import com.f5.rest.workers.HostTestSupport.Response;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Node worker paths: the worker stores a path once the node.js worker daemon (the stand-in on
 * localhost:8105, started here as bin/start-host starts it) has taken it.
 */
public class LoaderPathConfigTest {

    static final String PATHS = "/shared/nodejs/loader-path-config";

    @Test
    public void pathsTheDaemonTakesAreStored() throws Exception {
        // The daemon is started only when nothing answers on its port, so an already running one
        // is reused.
        if (!HostTestSupport.listening(WellKnownPorts.NODE_SERVER_PORT)) {
            LoaderServer.main(new String[] { "--port=" + WellKnownPorts.NODE_SERVER_PORT });
        }
        HostTestSupport.start();
        HostTestSupport.waitFor(PATHS, 60);
        String dir = Files.createTempDirectory("node-workers").toString();

        assertEquals(dir, HostTestSupport.sendOk("POST", PATHS, "{\"workerPath\":\"" + dir + "\"}").get("workerPath").getAsString());
        // This is a child of the new directory that was never created, so it does not exist.
        Response missing = HostTestSupport.send("POST", PATHS, "{\"workerPath\":\"" + dir + "/none\"}");
        assertEquals(400, missing.status);
        assertTrue(missing.body, missing.body.contains(dir + "/none is not a directory on this machine"));
        Response empty = HostTestSupport.send("POST", PATHS, "{\"workerPath\":\"\"}");
        assertEquals(400, empty.status);
        assertTrue(empty.body, empty.body.contains("workerPath may not be null or empty"));

        String list = HostTestSupport.sendOk("GET", PATHS, null).toString();
        assertTrue(list, list.contains("\"workerPath\":\"" + dir + "\""));
        // The refused path must not appear in the stored list.
        assertFalse(list, list.contains(dir + "/none"));
    }
}
