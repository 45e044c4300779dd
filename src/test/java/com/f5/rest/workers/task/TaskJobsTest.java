/*
 * Runs the task workers end to end on one host started for the class. It covers snapshots of two
 * collections, a difference between a snapshot and the current state, rollback to a snapshot, a
 * deployment that fails, a group task, and two chained schedules. Helpers post stats entries, take
 * a finished snapshot and return its local path, and create device groups holding the local
 * device. All tests share the collections, so names carry random UUIDs to stay apart. Links found
 * in responses are turned back into request paths by localPath.
 */
package com.f5.rest.workers.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.f5.rest.workers.HostTestSupport.sendOk;
import static com.f5.rest.workers.HostTestSupport.waitForEnd;

import com.f5.rest.workers.HostTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Snapshots, differences, rollback, deployment, group tasks and the scheduler, through a started
 * host (as on the device: tasks are owned by this host's machine id).
 */
public class TaskJobsTest {

    /** "admin:" as a basic authorization: the user the group task and the scheduler run as. */
    private static final String[] ADMIN = { "Authorization", "Basic YWRtaW46" };
    private static final String STATS = "/shared/stats-information";
    private static final String CONFLICTS = "/shared/gossip-conflicts";
    /**
     * These are the two collections' kinds as they appear in snapshot and difference results. They
     * key parametersPerKind and the difference's resultPerKind.
     */
    private static final String STATS_KIND = "shared:stats-information:statinformationcollectionstate";
    private static final String CONFLICTS_KIND = "shared:gossip-conflicts:gossipconflictcollectionstate";
    /**
     * This is the base for the absolute links sent in bodies, built from the port that start
     * returns.
     */
    private static String local;

    @BeforeClass
    public static void startHost() throws Exception {
        // The property is set before start so the host started next can read the device
        // description file.
        System.setProperty("device.stub.file", HostTestSupport.ROOT.resolve("stubs/device.json").toString());
        local = "http://localhost:" + HostTestSupport.start("--machineId=" + UUID.randomUUID());
        HostTestSupport.waitFor("/shared/task-scheduler/scheduler", 60);
        HostTestSupport.waitFor("/shared/rollback-task", 60);
        // the user the scheduler runs its calls as, mirrored from the device's users
        HostTestSupport.waitFor("/shared/authz/users/admin", 60);
    }

    static String localPath(JsonObject reference) {
        // Strips scheme, host, port and an optional /mgmt prefix, so a link ending in
        // /mgmt/shared/x becomes /shared/x, the form HostTestSupport sends.
        return reference.get("link").getAsString().replaceFirst("^https?://[^/]+(/mgmt)?", "");
    }

    static String addStat(String name, String displayName) throws Exception {
        // The name is returned so callers can build the item's path from it.
        sendOk("POST", STATS, "{\"name\":\"" + name + "\",\"displayName\":\"" + displayName + "\",\"unit\":\"x\"}");
        return name;
    }

    static String snapshot(String... collections) throws Exception {
        StringBuilder links = new StringBuilder();
        for (String c : collections) {
            // A comma goes before every link but the first, building a JSON array of references to
            // local plus each collection.
            links.append(links.length() == 0 ? "" : ",").append("{\"link\":\"").append(local).append(c).append("\"}");
        }
        JsonObject task = sendOk("POST", "/shared/snapshot-task",
                "{\"name\":\"s-" + UUID.randomUUID() + "\",\"collectionReferences\":[" + links + "]}");
        task = waitForEnd("/shared/snapshot-task/" + task.get("id").getAsString());
        assertEquals(task.toString(), "FINISHED", task.get("status").getAsString());
        // Returns the snapshot item's path once the task has finished.
        return localPath(task.getAsJsonObject("snapshotReference"));
    }

    static List<String> names(JsonArray items, String field) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : items) {
            names.add(e.getAsJsonObject().get(field).getAsString());
        }
        return names;
    }

    @Test
    public void snapshotRecordsEachCollectionAndDeleteRemovesIt() throws Exception {
        String name = addStat("snap-" + UUID.randomUUID(), "a");
        String snapshot = snapshot(STATS, CONFLICTS);

        JsonObject perKind = sendOk("GET", snapshot, null).getAsJsonObject("resultPerKind");
        // There is one result per collection, keyed by the collection's full link.
        assertEquals(2, perKind.size());
        JsonObject stats = perKind.getAsJsonObject(local + STATS);
        assertEquals(STATS_KIND, stats.get("kind").getAsString());
        boolean found = false;
        for (JsonElement e : stats.getAsJsonArray("resultElementList")) {
            // The new stat is listed at generation 1 because it was only just created.
            found |= e.getAsJsonObject().getAsJsonObject("generationReference").get("link").getAsString()
                    .endsWith(STATS + "/" + name + "?generation=1");
        }
        assertTrue(stats.toString(), found);

        sendOk("DELETE", snapshot, null);
        // Once deleted, the snapshot answers 404.
        assertEquals(404, HostTestSupport.send("GET", snapshot, null).status);
    }

    @Test
    public void differenceBetweenSnapshotAndNowReportsOnlyTheChangedItem() throws Exception {
        String name = addStat("diff-" + UUID.randomUUID(), "before");
        String snapshot = snapshot(STATS, CONFLICTS);
        sendOk("PATCH", STATS + "/" + name, "{\"displayName\":\"after\"}");

        // This is the template for one kind's parameters, and %s takes that collection's link.
        String params = "{\"sourceReference\":{\"link\":\"%s\"},\"comparisonKeyType\":\"PRIMARY_KEY\"}";
        JsonObject task = sendOk("POST", "/shared/difference-task", "{\"name\":\"d-" + UUID.randomUUID() + "\",\"input\":{"
                + "\"deviceReference\":{\"link\":\"" + local + "/shared/identified-devices/config/device-info\"},"
                + "\"snapshotReference\":{\"link\":\"" + local + snapshot + "\"},\"parametersPerKind\":{"
                + "\"" + STATS_KIND + "\":" + String.format(params, local + STATS) + ","
                + "\"" + CONFLICTS_KIND + "\":" + String.format(params, local + CONFLICTS) + "}}}");
        task = waitForEnd("/shared/difference-task/" + task.get("id").getAsString());
        assertEquals(task.toString(), "FINISHED", task.get("status").getAsString());

        JsonObject perKind = sendOk("GET", localPath(task.getAsJsonObject("differenceHolderReference")), null)
                .getAsJsonObject("resultPerKind");
        JsonObject stats = perKind.getAsJsonObject(STATS_KIND).getAsJsonObject("result");
        // Only the patched stat shows up as changed, even though other tests have added stats to
        // the same collection.
        assertEquals(stats.toString(), List.of(name), names(stats.getAsJsonArray("itemsChanged"), "name"));
        // itemsChanged holds the snapshot's displayName, before, and itemsChangedFrom holds the
        // current one, after.
        assertEquals("before", stats.getAsJsonArray("itemsChanged").get(0).getAsJsonObject().get("displayName").getAsString());
        assertEquals("after", stats.getAsJsonArray("itemsChangedFrom").get(0).getAsJsonObject().get("displayName").getAsString());
        assertEquals(0, stats.getAsJsonArray("itemsAdded").size());
        assertEquals(0, stats.getAsJsonArray("itemsDeleted").size());
        // Nothing in the conflicts collection changed, so its result is EQUAL.
        assertEquals("EQUAL", perKind.getAsJsonObject(CONFLICTS_KIND).getAsJsonObject("result").get("result").getAsString());

        // a target reference in place of a snapshot ends the task, failed
        task = sendOk("POST", "/shared/difference-task", "{\"name\":\"d-" + UUID.randomUUID() + "\",\"input\":{"
                + "\"deviceReference\":{\"link\":\"" + local + "/shared/identified-devices/config/device-info\"},"
                + "\"parametersPerKind\":{\"" + STATS_KIND + "\":{\"sourceReference\":{\"link\":\"" + local + STATS + "\"},"
                + "\"targetReference\":{\"link\":\"" + local + STATS + "\"},\"comparisonKeyType\":\"PRIMARY_KEY\"}}}}");
        // Without a snapshot reference the task ends FAILED.
        task = waitForEnd("/shared/difference-task/" + task.get("id").getAsString());
        assertEquals(task.toString(), "FAILED", task.get("status").getAsString());
    }

    @Test
    public void rollbackRestoresChangedDeletedAndAddedItems() throws Exception {
        String changed = addStat("rb-changed-" + UUID.randomUUID(), "before");
        String conflict = UUID.randomUUID().toString();
        sendOk("POST", CONFLICTS, "{\"id\":\"" + conflict + "\",\"type\":\"CONFLICT\"}");
        String snapshot = snapshot(STATS, CONFLICTS);

        sendOk("PATCH", STATS + "/" + changed, "{\"displayName\":\"after\"}");
        sendOk("DELETE", CONFLICTS + "/" + conflict, null);
        // This creates three kinds of drift from the snapshot: a changed value, a deleted item and
        // a new item.
        String added = addStat("rb-added-" + UUID.randomUUID(), "new");

        JsonObject task = sendOk("POST", "/shared/rollback-task", "{\"snapshotReference\":{\"link\":\"" + local + snapshot + "\"}}");
        task = waitForEnd("/shared/rollback-task/" + task.get("id").getAsString());
        assertEquals(task.toString(), "FINISHED", task.get("status").getAsString());

        // Rollback reverts each one: the old display name returns, the conflict is recreated, and
        // the added stat answers 404.
        assertEquals("before", sendOk("GET", STATS + "/" + changed, null).get("displayName").getAsString());
        assertEquals("CONFLICT", sendOk("GET", CONFLICTS + "/" + conflict, null).get("type").getAsString());
        assertEquals(404, HostTestSupport.send("GET", STATS + "/" + added, null).status);
    }

    @Test
    public void deploymentWithoutMetadataEndsFailedAfterItsPreHook() throws Exception {
        JsonObject task = sendOk("POST", "/shared/deployment-tasks", "{\"name\":\"dep\",\"deviceReferences\":[{\"link\":\""
                + local + "/shared/identified-devices/config/device-info\"}],"
                + "\"preDeploymentReference\":{\"link\":\"" + local + "/shared/echo-query\"}}");
        task = waitForEnd("/shared/deployment-tasks/" + task.get("id").getAsString());
        // The pre-deployment hook points at echo-query, yet the task ends FAILED in stage FAILED
        // with the missing-metadata message.
        assertEquals("FAILED", task.get("status").getAsString());
        assertEquals("FAILED", task.get("stage").getAsString());
        assertEquals("Missing metadata for instantiation of deployment-task.", task.get("errorMessage").getAsString());
    }

    /** A group holding this host's own device (ACTIVE). */
    static String group() throws Exception {
        // The group name is g- plus the first 8 characters of a UUID.
        String group = "g-" + UUID.randomUUID().toString().substring(0, 8);
        sendOk("POST", "/shared/resolver/device-groups", "{\"groupName\":\"" + group + "\"}");
        // Waits until the group's devices collection answers before adding the local address to
        // it.
        HostTestSupport.waitFor("/shared/resolver/device-groups/" + group + "/devices", 30);
        sendOk("POST", "/shared/resolver/device-groups/" + group + "/devices", "{\"address\":\"127.0.0.1\"}");
        return group;
    }

    @Test
    public void groupTaskPostsItsBodyToEachDevice() throws Exception {
        String group = group();
        String name = "from-group-" + UUID.randomUUID();
        // Sent with the ADMIN header. taskBody is posted to the snapshot-task collection for each
        // device in the group.
        JsonObject task = sendOk("POST", "/shared/group-task", "{\"name\":\"gt\","
                + "\"devicesReference\":{\"link\":\"https://localhost/mgmt/shared/resolver/device-groups/" + group + "/devices\"},"
                + "\"taskReference\":{\"link\":\"https://localhost/mgmt/shared/snapshot-task\"},"
                + "\"taskBody\":{\"name\":\"" + name + "\",\"collectionReferences\":[{\"link\":\"" + local + STATS + "\"}]}}", ADMIN);
        task = waitForEnd("/shared/group-task/" + task.get("id").getAsString());
        assertEquals(task.toString(), "FINISHED", task.get("status").getAsString());

        JsonArray started = task.getAsJsonArray("startedTaskReferences");
        // The group holds one device, so exactly one task was started. Its reference is turned
        // back into a local path and awaited.
        assertEquals(1, started.size());
        JsonObject deviceTask = waitForEnd(localPath(started.get(0).getAsJsonObject()));
        assertEquals(name, deviceTask.get("name").getAsString());
        assertEquals("FINISHED", deviceTask.get("status").getAsString());
    }

    @Test
    public void scheduledCallRunsAtItsTime() throws Exception {
        String group = group();
        String name = "scheduled-" + UUID.randomUUID();
        // The start is three seconds ahead, cut to whole seconds. For example, now at 10:00:05.7
        // gives 10:00:08, still at least 2 s in the future.
        Instant at = Instant.now().plusSeconds(3).truncatedTo(ChronoUnit.SECONDS);
        // repeatCount 0 with a 1000 ms interval. The test then expects exactly one entry in the
        // schedule's history.
        JsonObject schedule = sendOk("POST", "/shared/task-scheduler/scheduler", "{\"name\":\"" + name + "\","
                + "\"scheduleType\":\"BASIC_WITH_REPEAT_COUNT\",\"interval\":1000,\"intervalUnit\":\"MILLISECOND\","
                + "\"repeatCount\":0,\"timeToStartOn\":\"" + at + "\",\"deviceGroupName\":\"" + group + "\","
                + "\"taskReferenceToRun\":\"https://localhost/mgmt/shared/snapshot-task\",\"taskRestMethodToRun\":\"POST\","
                + "\"taskBodyToRun\":{\"name\":\"" + name + "\",\"collectionReferences\":[{\"link\":\"" + local + STATS + "\"}]}}", ADMIN);
        assertEquals("ENABLED", schedule.get("status").getAsString());
        String path = "/shared/task-scheduler/scheduler/" + schedule.get("id").getAsString();
        // a schedule that runs once after this one
        sendOk("POST", "/shared/task-scheduler/scheduler", "{\"name\":\"" + name + "-next\",\"dependentUUID\":\""
                + schedule.get("id").getAsString() + "\",\"deleteWhenFinished\":true,\"deviceGroupName\":\"" + group + "\","
                + "\"taskReferenceToRun\":\"https://localhost/mgmt/shared/snapshot-task\",\"taskRestMethodToRun\":\"POST\","
                + "\"taskBodyToRun\":{\"name\":\"" + name + "-next\",\"collectionReferences\":[{\"link\":\"" + local + STATS + "\"}]}}", ADMIN);

        // The run is recorded in the schedule's history once the task it started has ended.
        JsonArray history = null;
        // The loop allows up to 120 polls 250 ms apart, about 30 s, until the history has an
        // entry.
        for (int i = 0; i < 120 && (history == null || history.size() == 0); i++) {
            Thread.sleep(250);
            history = sendOk("GET", path, null).getAsJsonArray("taskHistory");
        }
        assertEquals(1, history.size());
        JsonObject run = history.get(0).getAsJsonObject();
        // The single run must be marked successful, and its taskReference leads to the snapshot
        // task it started.
        assertTrue(run.toString(), run.get("wasSuccesfulRun").getAsBoolean());
        JsonObject started = sendOk("GET", localPath(run.getAsJsonObject("taskReference")), null);
        assertEquals(name, started.get("name").getAsString());
        // startTime may end in +0000, which Instant.parse does not accept, so that ending becomes
        // Z. The task must not have started before the scheduled time.
        assertTrue(started.get("startTime").getAsString(), !Instant.parse(started.get("startTime").getAsString()
                .replaceFirst("\\+0000$", "Z")).isBefore(at));
        // After its single run, the schedule itself reports FINISHED.
        assertEquals("FINISHED", sendOk("GET", path, null).get("status").getAsString());
    }
}
