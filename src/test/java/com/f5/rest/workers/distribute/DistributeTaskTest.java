/*
 * Builds a difference and pushes it back to the device through a distribute task. The host is
 * started with --isTmosPlatform=false, so the device is reached on this host's own port. The test
 * makes stats-information items and takes a snapshot, then deletes one, changes one and adds one.
 * A difference task compares the snapshot with the live collection. The distribute task applies
 * that difference to the same collection through the identity transform, and the end state must
 * match the snapshot.
 */
package com.f5.rest.workers.distribute;

import static org.junit.Assert.assertEquals;
import static com.f5.rest.workers.HostTestSupport.sendOk;
import static com.f5.rest.workers.HostTestSupport.waitForEnd;

import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A distribute task turns a difference into REST calls in a transaction on the device, then saves
 * its config. Off TMOS (--isTmosPlatform=false) the device is reached on this host's port, where the
 * device's transaction and config stand-ins (stubs/com/f5/mgmt/tm) answer.
 */
public class DistributeTaskTest {

    /**
     * This collection is the snapshot source, the difference source and the distribute target.
     */
    private static final String STATS = "/shared/stats-information";
    /**
     * The kind key under which both the difference parameters and the distribute metadata are
     * given.
     */
    private static final String KIND = "shared:stats-information:statinformationcollectionstate";
    private static String local;

    @BeforeClass
    public static void startHost() throws Exception {
        local = "http://localhost:" + HostTestSupport.start("--machineId=" + UUID.randomUUID(), "--isTmosPlatform=false");
        HostTestSupport.waitFor("/shared/distribute-tasks", 60);
        HostTestSupport.waitFor("/shared/difference-task", 60);
    }

    /**
     * Reads item[field].link; throws when the field is absent.
     */
    static String link(JsonObject item, String field) {
        return item.getAsJsonObject(field).get("link").getAsString();
    }

    @Test
    public void differenceIsPushedInATransactionAndSaved() throws Exception {
        // The random prefix names three items: name, name-c and name-d.
        String name = "dist-" + UUID.randomUUID();
        sendOk("POST", STATS, "{\"name\":\"" + name + "\",\"displayName\":\"kept\",\"unit\":\"x\"}");
        sendOk("POST", STATS, "{\"name\":\"" + name + "-c\",\"displayName\":\"kept\",\"unit\":\"x\"}");
        // The snapshot is taken while name and name-c both have displayName "kept" and name-d does
        // not exist yet.
        JsonObject snapshot = waitForEnd("/shared/snapshot-task/" + sendOk("POST", "/shared/snapshot-task",
                "{\"name\":\"s\",\"collectionReferences\":[{\"link\":\"" + local + STATS + "\"}]}").get("id").getAsString());
        // After the snapshot: name is deleted, name-c is changed and name-d is added, one of each
        // kind of difference.
        sendOk("DELETE", STATS + "/" + name, null);
        sendOk("PATCH", STATS + "/" + name + "-c", "{\"displayName\":\"changed\"}");
        sendOk("POST", STATS, "{\"name\":\"" + name + "-d\",\"unit\":\"x\"}");

        // The device link is this host's own device-info, since the device is reached on this
        // host's port.
        String device = local + "/shared/identified-devices/config/device-info";
        JsonObject difference = waitForEnd("/shared/difference-task/" + sendOk("POST", "/shared/difference-task",
                "{\"name\":\"d\",\"input\":{\"deviceReference\":{\"link\":\"" + device + "\"},"
                + "\"snapshotReference\":{\"link\":\"" + link(snapshot, "snapshotReference") + "\"},"
                + "\"parametersPerKind\":{\"" + KIND + "\":{\"sourceReference\":{\"link\":\"" + local + STATS + "\"},"
                + "\"comparisonKeyType\":\"PRIMARY_KEY\"}}}}").get("id").getAsString());
        assertEquals(difference.toString(), "FINISHED", difference.get("status").getAsString());

        JsonObject task = sendOk("POST", "/shared/distribute-tasks", "{\"name\":\"x\",\"deviceReference\":{\"link\":\""
                + device + "\"},\"sourceReference\":{\"link\":\"" + link(difference, "differenceHolderReference") + "\"},"
                + "\"distributeMetadata\":{\"" + KIND + "\":{\"targetReference\":{\"link\":\"https://localhost" + STATS + "\"},"
                + "\"transformReference\":{\"link\":\"" + local + "/shared/identity-transform\"},\"objectNameAttribute\":\"name\","
                + "\"objectFullPathAttribute\":\"name\"}}}");
        task = waitForEnd("/shared/distribute-tasks/" + task.get("id").getAsString());
        assertEquals(task.toString(), "FINISHED", task.get("status").getAsString());
        assertEquals("COMPLETED", task.get("stage").getAsString());

        // the item the difference found missing is posted back, the changed one put back, the new one deleted
        assertEquals("kept", sendOk("GET", STATS + "/" + name, null).get("displayName").getAsString());
        assertEquals("kept", sendOk("GET", STATS + "/" + name + "-c", null).get("displayName").getAsString());
        assertEquals(404, HostTestSupport.send("GET", STATS + "/" + name + "-d", null).status);
    }
}
