/*
 * Exercises the autodeploy endpoints that run device programs: switching the default boot volume,
 * making and deleting a qkview, toggling management DHCP, and refusing a reboot into an unknown
 * volume. Each test is skipped through assumeTrue when its program is not found, so on a machine
 * without them the class passes with skipped tests. Tests that change device state read the
 * current value first and switch to the other one. They restore the original in finally, so a
 * failed assertion does not leave the device changed. One host with the stub device data serves
 * all tests.
 */
package com.f5.rest.workers.autodeploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonObject;

/**
 * Jobs that run the device's programs (the stand-ins of stubs/bin, found on PATH as bin/start-host
 * puts them, and /usr/bin/switchboot). Each test is skipped when its program is not found.
 */
public class DeviceProgramJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // The property is set before start so the host is given the stub device file.
        System.setProperty("device.stub.file", HostTestSupport.ROOT.resolve("stubs/device.json").toString());
        HostTestSupport.start();
        // Both paths are awaited before any test runs, since the tests call them directly.
        HostTestSupport.waitFor("/cm/autodeploy/qkview", 60);
        HostTestSupport.waitFor("/tm/cloud/sys/software/status", 60);
    }

    /**
     * Walks each PATH entry and returns true when one holds an executable named program. An unset
     * PATH becomes "", which splits into one empty entry, so the program is then looked for
     * relative to the working directory.
     */
    static boolean onPath(String program) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(dir, program))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails the test on any status but 200, then reads field from the top-level JSON object as a
     * string.
     */
    private static String get(String path, String field) throws Exception {
        HostTestSupport.Response r = HostTestSupport.send("GET", path, null);
        assertEquals(r.body, 200, r.status);
        return r.json().getAsJsonObject().get(field).getAsString();
    }

    @Test
    public void defaultBootVolume() throws Exception {
        assumeTrue(Files.isExecutable(Paths.get("/usr/bin/switchboot")));
        String path = "/cm/autodeploy/default-boot-volume";
        String before = get(path, "defaultVolume");
        // Picks the volume that is not current: "HD1.2" gives "HD1.1" and anything else gives
        // "HD1.2", so the PATCH always asks for a change.
        String other = before.equals("HD1.2") ? "HD1.1" : "HD1.2";
        try {
            assertEquals(200, HostTestSupport.send("PATCH", path, "{\"defaultVolume\":\"" + other + "\"}").status);
            assertEquals(other, get(path, "defaultVolume"));

            // An unknown volume must be refused with 400 and a message that names it.
            HostTestSupport.Response unknown = HostTestSupport.send("PATCH", path, "{\"defaultVolume\":\"HD9.9\"}");
            assertEquals(400, unknown.status);
            assertTrue(unknown.body, unknown.body.contains("Invalid volume HD9.9"));
        } finally {
            // Restores the volume read at the start whether or not the assertions passed; the
            // status of this PATCH is not checked.
            HostTestSupport.send("PATCH", path, "{\"defaultVolume\":\"" + before + "\"}");
        }
    }

    @Test
    public void qkviewIsMadeAndDeleted() throws Exception {
        assumeTrue(onPath("qkview"));
        // A random name keeps runs from colliding over each other's qkview files in /shared.
        String name = "hosttest-" + UUID.randomUUID();
        HostTestSupport.Response posted = HostTestSupport.send("POST", "/cm/autodeploy/qkview", "{\"name\":\"" + name + "\"}");
        assertEquals(posted.body, 202, posted.status);
        String item = "/cm/autodeploy/qkview/" + posted.json().getAsJsonObject().get("id").getAsString();
        String status = "IN_PROGRESS";
        // Polls every 250 ms while the status is IN_PROGRESS, for at most 120 reads (about 30
        // seconds); the last status read is then asserted.
        for (int i = 0; i < 120 && status.equals("IN_PROGRESS"); i++) {
            Thread.sleep(250);
            status = get(item, "status");
        }
        assertEquals("SUCCEEDED", status);
        assertTrue(Files.isRegularFile(Paths.get("/shared", name + ".qkview")));

        assertEquals(200, HostTestSupport.send("DELETE", item, null).status);
        // The file may outlive the DELETE response, so it is polled for up to 40 reads of 250 ms
        // (about 10 seconds) before the final check.
        for (int i = 0; i < 40 && Files.exists(Paths.get("/shared", name + ".qkview")); i++) {
            Thread.sleep(250);
        }
        assertFalse(Files.exists(Paths.get("/shared", name + ".qkview")));
    }

    @Test
    public void mgmtDhcp() throws Exception {
        assumeTrue(onPath("tmsh"));
        String path = "/cm/autodeploy/mgmt-dhcp";
        String before = get(path, "state");
        // ENABLED gives DISABLED and any other state gives ENABLED.
        String other = before.equals("ENABLED") ? "DISABLED" : "ENABLED";
        try {
            HostTestSupport.Response patched = HostTestSupport.send("PATCH", path, "{\"state\":\"" + other + "\"}");
            assertEquals(patched.body, 200, patched.status);
            assertEquals(other, get(path, "state"));
        } finally {
            HostTestSupport.send("PATCH", path, "{\"state\":\"" + before + "\"}");
        }
    }

    @Test
    public void rebootIntoVolume() throws Exception {
        assumeTrue(onPath("tmsh"));
        JsonObject state = HostTestSupport.send("GET", "/cm/autodeploy/reboot-device", null).json().getAsJsonObject();
        // The stub device data is expected to list exactly two volumes.
        assertEquals(2, state.getAsJsonArray("volumes").size());

        // Only the unknown-volume case is posted; the checks are the 400 and the message naming
        // the volume.
        HostTestSupport.Response unknown = HostTestSupport.send("POST", "/cm/autodeploy/reboot-device",
                "{\"reboot\":true,\"volumes\":[{\"volume\":\"HD9.9\"}]}");
        assertEquals(400, unknown.status);
        assertTrue(unknown.body, unknown.body.contains("Invalid volume HD9.9"));
    }
}
