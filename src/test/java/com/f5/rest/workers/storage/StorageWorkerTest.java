/*
 * Runs the storage worker's REST jobs against one host started for the whole class. Each test
 * therefore writes under its own key prefix (test/get, test/stale, test/del and so on) so the
 * tests never see each other's data. post writes a JSON document whose selfLink ends in the key.
 * get reads with a query string, and value insists on 200 and returns the v field. command drives
 * the configuration endpoint, and runTask posts a task and polls it until it ends.
 */
package com.f5.rest.workers.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f5.rest.workers.HostTestSupport;
import com.f5.rest.workers.HostTestSupport.Response;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of shared/storage, its configuration and its tasks, through a started host.
 */
public class StorageWorkerTest {

    private static final String STORAGE = "/shared/storage";

    @BeforeClass
    public static void startHost() throws Exception {
        // storage tasks run on the host that owns them, which needs a machine id
        HostTestSupport.start("--machineId=" + UUID.randomUUID());
        // Tests wait for the tasks collection before running, since groom tasks are posted there.
        HostTestSupport.waitFor("/shared/storage/tasks", 60);
    }

    /**
     * The key rides at the end of the selfLink. generation and v are sent as plain fields beside
     * it.
     */
    private static Response post(String key, long generation, String value) throws Exception {
        return HostTestSupport.send("POST", STORAGE, "{\"selfLink\":\"https://localhost/mgmt/" + key
                + "\",\"generation\":" + generation + ",\"v\":\"" + value + "\"}");
    }

    private static Response get(String query) throws Exception {
        return HostTestSupport.send("GET", STORAGE + "?" + query, null);
    }

    private static String value(Response response) {
        assertEquals(response.body, 200, response.status);
        return response.json().getAsJsonObject().get("v").getAsString();
    }

    @Test
    public void documentComesBackByKeyGenerationAndChildren() throws Exception {
        assertEquals(200, post("test/get/a", 1, "a1").status);
        assertEquals(200, post("test/get/a", 2, "a2").status);
        assertEquals(200, post("test/get/b", 1, "b1").status);

        assertEquals("a2", value(get("key=test/get/a")));
        assertEquals("a1", value(get("key=test/get/a&generation=1")));

        // children=values lists both keys under the prefix. generations maps each key to its
        // newest generation: a to 2 and b to 1.
        JsonObject values = get("key=test/get&children=values").json().getAsJsonObject();
        assertEquals(2, values.getAsJsonArray("items").size());
        JsonObject generations = get("key=test/get&children=generations").json().getAsJsonObject()
                .getAsJsonObject("entries");
        assertEquals(2, generations.get("test/get/a").getAsLong());
        assertEquals(1, generations.get("test/get/b").getAsLong());
        assertEquals(2, get("key=test/get&children=sizes").json().getAsJsonObject().getAsJsonArray("items").size());
    }

    @Test
    public void staleGenerationIsRefused() throws Exception {
        assertEquals(200, post("test/stale/a", 1, "first").status);
        assertEquals(200, post("test/stale/a", 2, "second").status);

        // Reusing the current generation 2 is refused just like the older 1. Neither write
        // replaces the stored value.
        Response same = post("test/stale/a", 2, "again");
        assertEquals(400, same.status);
        assertTrue(same.body, same.body.contains("generation conflict"));
        assertEquals(400, post("test/stale/a", 1, "older").status);
        assertEquals("second", value(get("key=test/stale/a")));
    }

    @Test
    public void deleteMarksAndObliterateRemoves() throws Exception {
        assertEquals(200, post("test/del/a", 1, "a1").status);
        assertEquals(200, HostTestSupport.send("DELETE", STORAGE + "?key=test/del/a", null).status);
        // After a delete, reading the key gives 400 naming the deletion rather than returning a
        // document.
        Response deleted = get("key=test/del/a");
        assertEquals(400, deleted.status);
        assertTrue(deleted.body, deleted.body.contains("deleted=true"));

        // a new generation 1 revives the key above its deletion marker
        Response revived = post("test/del/a", 1, "again");
        // Generations keep counting past the marker: 1 was the write and 2 the deletion. The
        // revival is therefore reported as 3 even though the request carried 1.
        assertEquals(3, revived.json().getAsJsonObject().get("generation").getAsLong());
        assertEquals("again", value(get("key=test/del/a")));

        // obliterate drops the key from the generation list, and even its old generation 1 can no
        // longer be read.
        assertEquals(200, HostTestSupport.send("DELETE", STORAGE + "?key=test/del/a&obliterate=true", null).status);
        assertFalse(get("key=test/del&children=generations").body.contains("test/del/a"));
        assertEquals(400, get("key=test/del/a&generation=1").status);
    }

    @Test
    public void configurationReportsSizesAndWritesAnalysisAndBackup() throws Exception {
        assertEquals(200, post("test/conf/a", 1, "a1").status);
        // A liveResourceCount above zero shows that the write just made is counted.
        Response sizes = HostTestSupport.waitFor("/shared/storage/configuration", 10);
        assertTrue(sizes.body, sizes.json().getAsJsonObject().get("liveResourceCount").getAsLong() > 0);

        String analysis = command("analyze");
        assertTrue(analysis, analysis.endsWith(".csv"));
        // The analysis file has a row that starts with the collection test/conf followed by 1.
        assertTrue(new String(Files.readAllBytes(Paths.get(analysis))).contains("\ntest/conf,1,"));

        String backup = command("backup");
        // The backup path is a directory holding a Lucene segments.gen file.
        assertTrue(backup, new File(backup, "segments.gen").exists());
    }

    private static String command(String command) throws Exception {
        Response response = HostTestSupport.send("POST", "/shared/storage/configuration",
                "{\"command\":\"" + command + "\"}");
        assertEquals(response.body, 200, response.status);
        return response.json().getAsJsonObject().get("path").getAsString();
    }

    @Test
    public void tasksGroomDeletedKeysAndOldGenerations() throws Exception {
        assertEquals(200, post("test/groom/a", 1, "a1").status);
        assertEquals(200, post("test/groom/a", 2, "a2").status);
        assertEquals(200, post("test/groom/b", 1, "b1").status);
        assertEquals(200, HostTestSupport.send("DELETE", STORAGE + "?key=test/groom/b", null).status);

        // groom-collection over the test/groom prefix drops a's older generation 1 but keeps its
        // newest value, a2.
        runTask("{\"command\":\"groom-collection\",\"path\":\"/test/groom/*\"}");
        assertEquals(400, get("key=test/groom/a&generation=1").status);
        assertEquals("a2", value(get("key=test/groom/a")));

        // groom-keys then removes the deleted key b entirely. Reads still fail, but they no longer
        // report deleted=true.
        runTask("{\"command\":\"groom-keys\"}");
        Response groomed = get("key=test/groom/b");
        assertEquals(400, groomed.status);
        assertFalse(groomed.body, groomed.body.contains("deleted=true"));
        assertEquals("a2", value(get("key=test/groom/a")));
    }

    private static void runTask(String body) throws Exception {
        Response created = HostTestSupport.send("POST", "/shared/storage/tasks", body);
        assertEquals(created.body, 202, created.status);
        String id = created.json().getAsJsonObject().get("id").getAsString();
        String status = null;
        // The loop allows up to 120 polls 250 ms apart, about 30 s. A FAILED status fails the test
        // at once instead of waiting out the loop.
        for (int i = 0; i < 120 && !"FINISHED".equals(status); i++) {
            Thread.sleep(250);
            status = HostTestSupport.send("GET", "/shared/storage/tasks/" + id, null).json().getAsJsonObject()
                    .get("status").getAsString();
            assertFalse(body, "FAILED".equals(status));
        }
        assertEquals(body, "FINISHED", status);
    }
}
