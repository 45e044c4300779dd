/*
 * Drives the backup worker's BACKUP, RESTORE and CLEANUP actions through a host. Each action is a
 * task that run posts and then waits on until it ends. Before any test, every PATH directory is
 * scanned for an executable tmsh, and if none is found assumeTrue skips the whole class. The
 * restore test flips a management setting between backup and restore to prove the archive brings
 * it back. It also tracks the device id file, which the restore removes and config-restore puts
 * back.
 */
package com.f5.rest.workers.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonObject;

/**
 * UCS save, restore and cleanup through tmsh (the stand-in of stubs/bin, on PATH as bin/start-host puts
 * it); skipped when tmsh is not found.
 */
public class UcsBackupTaskWorkerTest {

    @BeforeClass
    public static void start() throws Exception {
        boolean onPath = false;
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            // The check is or-ed over every PATH entry, so one executable tmsh anywhere is enough.
            onPath |= Files.isExecutable(Paths.get(dir, "tmsh"));
        }
        assumeTrue(onPath);
        HostTestSupport.start();
        // The tests only start once the backup endpoint answers.
        HostTestSupport.waitFor("/tm/shared/sys/backup", 60);
    }

    private static JsonObject run(String body) throws Exception {
        HostTestSupport.Response posted = HostTestSupport.send("POST", "/tm/shared/sys/backup", body);
        assertEquals(posted.body, 202, posted.status);
        String item = "/tm/shared/sys/backup/" + posted.json().getAsJsonObject().get("id").getAsString();
        // The POST must answer 202 with an id, and that id's item is polled by waitForEnd.
        return HostTestSupport.waitForEnd(item);
    }

    @Test
    public void backupAndCleanup() throws Exception {
        // A random name keeps runs from colliding with each other or with files already in the
        // backup folder.
        String file = "hosttest-" + UUID.randomUUID() + ".ucs";
        Path ucs = Paths.get("/var/local/ucs", file);
        try {
            JsonObject backup = run("{\"file\":\"" + file + "\",\"action\":\"BACKUP\"}");
            assertEquals(backup.toString(), "FINISHED", backup.get("status").getAsString());
            assertTrue(Files.size(ucs) > 0);

            HostTestSupport.Response again = HostTestSupport.send("POST", "/tm/shared/sys/backup",
                    "{\"file\":\"" + file + "\",\"action\":\"BACKUP\"}");
            // A second BACKUP to the same name is answered with 400 instead of 202, so no task is
            // polled.
            assertEquals(400, again.status);
            assertTrue(again.body, again.body.contains("already exists"));

            JsonObject cleanup = run("{\"file\":\"" + file + "\",\"action\":\"CLEANUP\"}");
            assertEquals(cleanup.toString(), "FINISHED", cleanup.get("status").getAsString());
            // CLEANUP deletes the archive the first task wrote.
            assertFalse(Files.exists(ucs));
        } finally {
            // The file is removed even when an assertion fails partway through.
            Files.deleteIfExists(ucs);
        }
    }

    private static String mgmtDhcp() throws Exception {
        HostTestSupport.Response r = HostTestSupport.send("GET", "/cm/autodeploy/mgmt-dhcp", null);
        assertEquals(r.body, 200, r.status);
        return r.json().getAsJsonObject().get("state").getAsString();
    }

    @Test
    public void restoreBringsBackSavedSettingAndConfigRestoreTheDeviceId() throws Exception {
        String file = "hosttest-" + UUID.randomUUID() + ".ucs";
        Path ucs = Paths.get("/var/local/ucs", file);
        // the device's id file, as bin/start-host makes it
        Path deviceId = Paths.get("/config/f5-rest-device-id");
        // made records whether this test created the id file, so the finally block deletes only a
        // file the test made.
        boolean made = !Files.exists(deviceId);
        if (made) {
            Files.createDirectories(deviceId.getParent());
            Files.write(deviceId, (UUID.randomUUID() + "\n").getBytes());
        }
        byte[] id = Files.readAllBytes(deviceId);
        String before = mgmtDhcp();
        // The setting is flipped to the other of ENABLED and DISABLED, giving the restore
        // something to undo.
        String other = before.equals("ENABLED") ? "DISABLED" : "ENABLED";
        try {
            JsonObject backup = run("{\"file\":\"" + file + "\",\"action\":\"BACKUP\"}");
            assertEquals(backup.toString(), "FINISHED", backup.get("status").getAsString());
            HostTestSupport.send("PATCH", "/cm/autodeploy/mgmt-dhcp", "{\"state\":\"" + other + "\"}");
            assertEquals(other, mgmtDhcp());

            JsonObject restore = run("{\"file\":\"" + file + "\",\"action\":\"RESTORE\"}");
            assertEquals(restore.toString(), "FINISHED", restore.get("status").getAsString());
            // the device installs the archive after the task ends
            for (int i = 0; i < 40 && !mgmtDhcp().equals(before); i++) {
                Thread.sleep(250);
            }
            // The loop above allows up to 40 polls of 250 ms, about 10 s, for the setting to
            // return before this check.
            assertEquals(before, mgmtDhcp());
            // Restore removes the device id file, and config-restore must bring back exactly the
            // bytes read before the test.
            assertFalse(Files.exists(deviceId));

            HostTestSupport.Response restored = HostTestSupport.send("POST", "/tm/shared/sys/config-restore", "{}");
            assertEquals(restored.body, 200, restored.status);
            assertTrue(java.util.Arrays.equals(id, Files.readAllBytes(deviceId)));

            // a restore that the device fails ends FAILED and puts the id file back
            HostTestSupport.Response missing = HostTestSupport.send("POST", "/tm/shared/sys/backup",
                    "{\"file\":\"missing-" + UUID.randomUUID() + ".ucs\",\"action\":\"RESTORE\"}");
            // The POST status is not checked here. Its item is polled up to 40 times at 250 ms for
            // FAILED.
            String item = "/tm/shared/sys/backup/" + missing.json().getAsJsonObject().get("id").getAsString();
            String status = "";
            for (int i = 0; i < 40 && !status.equals("FAILED"); i++) {
                Thread.sleep(250);
                status = HostTestSupport.send("GET", item, null).json().getAsJsonObject().get("status").getAsString();
            }
            assertEquals("FAILED", status);
            assertTrue(java.util.Arrays.equals(id, Files.readAllBytes(deviceId)));
        } finally {
            Files.deleteIfExists(ucs);
            // If a step left the id file missing, the .bak copy beside it is moved back first.
            // Only then is a file this test made deleted.
            if (!Files.exists(deviceId)) {
                Files.move(Paths.get(deviceId + ".bak"), deviceId);
            }
            if (made) {
                Files.delete(deviceId);
            }
        }
    }

    @Test
    public void refusesFileOutsideBackupFolder() throws Exception {
        HostTestSupport.Response r = HostTestSupport.send("POST", "/tm/shared/sys/backup",
                "{\"file\":\"../x.ucs\",\"action\":\"BACKUP\"}");
        assertEquals(400, r.status);
        // A name that climbs out of the backup folder is refused with 400.
        assertTrue(r.body, r.body.contains("Must specify a filename within /var/local/ucs/"));
    }
}
