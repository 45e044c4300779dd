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
 * UCS save and cleanup through tmsh (the stand-in of stubs/bin, on PATH as bin/start-host puts
 * it); skipped when tmsh is not found.
 */
public class UcsBackupTaskWorkerTest {

    @BeforeClass
    public static void start() throws Exception {
        boolean onPath = false;
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            onPath |= Files.isExecutable(Paths.get(dir, "tmsh"));
        }
        assumeTrue(onPath);
        HostTestSupport.start();
        HostTestSupport.waitFor("/tm/shared/sys/backup", 60);
    }

    private static JsonObject run(String body) throws Exception {
        HostTestSupport.Response posted = HostTestSupport.send("POST", "/tm/shared/sys/backup", body);
        assertEquals(posted.body, 202, posted.status);
        String item = "/tm/shared/sys/backup/" + posted.json().getAsJsonObject().get("id").getAsString();
        for (int i = 0; i < 120; i++) {
            JsonObject task = HostTestSupport.send("GET", item, null).json().getAsJsonObject();
            String status = task.get("status").getAsString();
            if (status.equals("FINISHED") || status.equals("FAILED")) {
                return task;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("task did not end: " + body);
    }

    @Test
    public void backupAndCleanup() throws Exception {
        String file = "hosttest-" + UUID.randomUUID() + ".ucs";
        Path ucs = Paths.get("/var/local/ucs", file);
        try {
            JsonObject backup = run("{\"file\":\"" + file + "\",\"action\":\"BACKUP\"}");
            assertEquals(backup.toString(), "FINISHED", backup.get("status").getAsString());
            assertTrue(Files.size(ucs) > 0);

            HostTestSupport.Response again = HostTestSupport.send("POST", "/tm/shared/sys/backup",
                    "{\"file\":\"" + file + "\",\"action\":\"BACKUP\"}");
            assertEquals(400, again.status);
            assertTrue(again.body, again.body.contains("already exists"));

            JsonObject cleanup = run("{\"file\":\"" + file + "\",\"action\":\"CLEANUP\"}");
            assertEquals(cleanup.toString(), "FINISHED", cleanup.get("status").getAsString());
            assertFalse(Files.exists(ucs));
        } finally {
            Files.deleteIfExists(ucs);
        }
    }

    @Test
    public void refusesFileOutsideBackupFolder() throws Exception {
        HostTestSupport.Response r = HostTestSupport.send("POST", "/tm/shared/sys/backup",
                "{\"file\":\"../x.ucs\",\"action\":\"BACKUP\"}");
        assertEquals(400, r.status);
        assertTrue(r.body, r.body.contains("Must specify a filename within /var/local/ucs/"));
    }
}
