/*
 * Starts one host with a random machine id and the stub device data, then checks the device jobs
 * against that data. The checks cover device-info, a device group that manages localhost with its
 * stats, and device stats taken from this machine's /proc/meminfo. They also cover token URLs from
 * device-group key pairs and from device trust, and the configuration collections. Expected values
 * are read from the parsed stubs/device.json in standIn rather than written into the tests, so a
 * change to that file carries over. Every test waits for device-info itself, so none depends on
 * the order the tests run in.
 */
package com.f5.rest.workers.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.f5.rest.workers.HostTestSupport.send;
import static com.f5.rest.workers.HostTestSupport.sendOk;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.common.DeviceAuthToken;
import com.f5.rest.common.DeviceAuthTokenHelper;
import com.f5.rest.workers.HostTestSupport;
import com.f5.rest.workers.HostTestSupport.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The device jobs of a host started as bin/start-host starts it: on the device path, with the
 * device stand-in's data and a machine id.
 */
public class DeviceJobsTest {

    /**
     * Random per run. It is passed to the host at start and expected back as device-info's
     * machineId and as the device id under each group.
     */
    private static final String MACHINE_ID = UUID.randomUUID().toString();
    /**
     * Parsed once in startHost from the same file the host is given, so expected and served values
     * come from one source.
     */
    private static JsonObject standIn;

    @BeforeClass
    public static void startHost() throws Exception {
        String data = HostTestSupport.ROOT.resolve("stubs/device.json").toString();
        standIn = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(data)), "UTF-8")).getAsJsonObject();
        System.setProperty("device.stub.file", data);
        // The icontrol file path points into a new temporary directory, so no file from an earlier
        // run is there.
        System.setProperty("device.icontrol.file",
                Files.createTempDirectory("device").resolve("icontrol.json").toString());
        // Where bin/start-host makes it: the folder of the device-group certificates.
        Files.createDirectories(Paths.get("/shared/em/ssl.crt"));
        HostTestSupport.start("--machineId=" + MACHINE_ID);
    }

    /**
     * Returns the first sys_device whose self_device reads as the string "true". getAsString gives
     * "true" for a JSON boolean as well as for the string.
     */
    private static JsonObject selfDevice() {
        for (JsonElement device : standIn.getAsJsonArray("sys_device")) {
            if ("true".equals(device.getAsJsonObject().get("self_device").getAsString())) {
                return device.getAsJsonObject();
            }
        }
        throw new AssertionError("no self device in stubs/device.json");
    }

    private static JsonObject getJson(String path) throws Exception {
        Response response = HostTestSupport.send("GET", path, null);
        assertEquals(path + " " + response.body, 200, response.status);
        return response.json().getAsJsonObject();
    }

    /**
     * Polls every 250 ms for up to 120 tries (about 30 seconds). An answer without machineId
     * counts as not ready, just like a non-200 status.
     */
    private static JsonObject waitForDeviceInfo() throws Exception {
        for (int i = 0; i < 120; i++) {
            Response response = HostTestSupport.send("GET", "/shared/identified-devices/config/device-info", null);
            if (response.status == 200 && response.json().getAsJsonObject().has("machineId")) {
                return response.json().getAsJsonObject();
            }
            Thread.sleep(250);
        }
        throw new AssertionError("device-info has no machine id");
    }

    @Test
    public void deviceInfoComesFromTheStandIn() throws Exception {
        JsonObject info = waitForDeviceInfo();
        JsonObject self = selfDevice();
        assertEquals(MACHINE_ID, info.get("machineId").getAsString());
        assertEquals(self.get("mgmt_ip").getAsString(), info.get("managementAddress").getAsString());
        assertEquals(self.get("version").getAsString(), info.get("version").getAsString());
        assertEquals(self.get("hostname").getAsString(), info.get("hostname").getAsString());
    }

    @Test
    public void groupHoldsTheLocalDeviceWithItsStats() throws Exception {
        waitForDeviceInfo();
        Response post = send("POST", "/shared/resolver/device-groups",
                "{\"groupName\":\"jobs-group\",\"autoManageLocalhost\":true}");
        assertEquals(post.body, 200, post.status);

        // The local device shows up in the group under the machine id given at start.
        String devicePath = "/shared/resolver/device-groups/jobs-group/devices/" + MACHINE_ID;
        JsonObject device = HostTestSupport.waitFor(devicePath, 30).json().getAsJsonObject();
        assertEquals(selfDevice().get("hostname").getAsString(), device.get("hostname").getAsString());

        JsonArray devices = getJson("/shared/resolver/device-groups/jobs-group/devices").getAsJsonArray("items");
        assertEquals(1, devices.size());
        JsonObject stats = getJson("/shared/resolver/device-groups/jobs-group/stats");
        // The group holds only the local device, and its summary health must be exactly 1.0 (delta
        // 0.0).
        assertEquals(1.0, stats.getAsJsonObject("entries").getAsJsonObject("health.summary").get("value").getAsDouble(), 0.0);
    }

    @Test
    public void refreshPublishesThisMachinesStats() throws Exception {
        waitForDeviceInfo();
        // Reads MemTotal, which /proc/meminfo gives in kB. A line "MemTotal:  16318004 kB" splits
        // on whitespace into "MemTotal:", "16318004" and "kB", so index 1 is the number. If no
        // line matches, the value stays 0.
        long memTotalKb = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal:")) {
                memTotalKb = Long.parseLong(line.split("\\s+")[1]);
            }
        }
        JsonObject deviceStats = getJson("/shared/diagnostics/device-stats").getAsJsonObject("entries");
        // The stat is in bytes, so 16318004 kB is expected as 16709636096.
        assertEquals(memTotalKb * 1024, deviceStats.getAsJsonObject("memory.sys.total").get("value").getAsLong());
        assertTrue(deviceStats.keySet().toString(), deviceStats.has("cpu.0.usageRatio") && deviceStats.has("disk.var.log.usedSpace"));

        sendOk("POST", "/shared/resolver/device-groups", "{\"groupName\":\"refresh-group\",\"autoManageLocalhost\":true}");
        HostTestSupport.waitFor("/shared/resolver/device-groups/refresh-group/devices/" + MACHINE_ID, 30);
        // Posting a refresh interval of 45000 ms starts the refresh job whose health stats the
        // loop below waits for.
        sendOk("POST", "/shared/identified-devices/config/device-refresh", "{\"refreshIntervalMillis\":45000}");
        String statsPath = "/shared/resolver/device-groups/refresh-group/devices/" + MACHINE_ID + "/stats";
        JsonObject health = getJson(statsPath).getAsJsonObject("entries");
        // Polls the device's stats every 250 ms; the assertion fails the test once 120 reads have
        // gone by without the memory usage entry.
        for (int i = 0; !health.has("health.stats.memory.sys.usageRatio"); i++) {
            assertTrue("no device stats: " + health, i < 120);
            Thread.sleep(250);
            health = getJson(statsPath).getAsJsonObject("entries");
        }
        assertEquals(1.0, health.getAsJsonObject("health.summary.available").get("value").getAsDouble(), 0.0);
        assertTrue(getJson("/shared/identified-devices/config/device-refresh").getAsJsonObject("refreshedDevices").has(MACHINE_ID));
    }

    @Test
    public void tokenUrlCarriesATokenTheHelperReadsBack() throws Exception {
        // A random group name keeps key pairs of different runs apart; the pair is deleted in
        // finally even when an assertion fails.
        String group = "jobs-keys-" + UUID.randomUUID();
        Response post = send("POST", "/shared/device-group-key-pairs",
                "{\"groupName\":\"" + group + "\",\"doGenerateKeyPair\":true}");
        assertEquals(post.body, 200, post.status);
        try {
            URL url = new URL(getJson("/shared/device-group-key-pairs/" + group + "/token-url?address=127.0.0.1")
                    .get("tokenUrl").getAsString());
            assertEquals("127.0.0.1", url.getHost());
            Map<String, String> query = new HashMap<>();
            // Splits each pair at the first "=" only, so values that contain "=" stay whole, then
            // URL-decodes them.
            for (String pair : url.getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // The token is decrypted with em_server_ip taken from the same URL. It must be valid
            // and carry the user admin.
            DeviceAuthToken token = DeviceAuthTokenHelper.decryptAuthToken(
                    query.get("em_server_auth_token"), query.get("em_server_ip"), false);
            assertTrue(token.isValid());
            assertEquals("admin", token.getUsername());

            // The public path takes the same token in place of a login.
            Response publicGet = HostTestSupport.send("GET", "/mgmt/shared/echo-query?" + url.getQuery(), null);
            assertEquals(publicGet.body, 200, publicGet.status);
            Response noToken = HostTestSupport.send("GET", "/mgmt/shared/echo-query", null);
            assertNotEquals(200, noToken.status);
        } finally {
            send("DELETE", "/shared/device-group-key-pairs/" + group, null);
        }
    }

    @Test
    public void deviceTrustTokensAreSignedByTheTrustDomainsCaAndCachedUntilDeleted() throws Exception {
        URL first = deviceTrustUrl("127.0.0.1");
        assertEquals("127.0.0.1", first.getHost());
        assertEquals("127.0.0.3", deviceTrustUrl("127.0.0.3").getHost());
        assertEquals(first, deviceTrustUrl("127.0.0.1"));
        // the trust domain's CA certificate accepts the token in place of a login
        Response publicGet = HostTestSupport.send("GET", "/mgmt/shared/echo-query?" + first.getQuery(), null);
        assertEquals(publicGet.body, 200, publicGet.status);

        Thread.sleep(1100);
        assertEquals(200, send("DELETE", "/shared/authz/device-trust", null).status);
        assertNotEquals(first, deviceTrustUrl("127.0.0.1"));
    }

    private static URL deviceTrustUrl(String address) throws Exception {
        return new URL(getJson("/shared/authz/device-trust?address=" + address).get("tokenUrl").getAsString());
    }

    @Test
    public void configurationWorkersListTheStandInRecords() throws Exception {
        // Compares lists in order, so each collection must list the stub records in the same
        // order. System-info maps the stub's chassis_serial_number to chassisSerialNumber.
        assertEquals(values(standIn.getAsJsonArray("interface"), "name"),
                values(HostTestSupport.waitFor("/tm/cloud/net/interface", 30).json().getAsJsonObject().getAsJsonArray("items"), "name"));
        assertEquals(values(standIn.getAsJsonArray("self"), "address"),
                values(getJson("/tm/cloud/net/self").getAsJsonArray("items"), "address"));
        assertEquals(values(standIn.getAsJsonArray("software_status"), "volume"),
                values(getJson("/tm/cloud/sys/software/status").getAsJsonArray("items"), "volume"));
        assertEquals(values(standIn.getAsJsonArray("software_image"), "filename"),
                values(getJson("/tm/cloud/sys/software/image").getAsJsonArray("items"), "filename"));
        assertEquals(values(standIn.getAsJsonArray("hardware"), "model"),
                values(getJson("/tm/cloud/sys/hardware").getAsJsonArray("items"), "model"));
        assertEquals(values(standIn.getAsJsonArray("system_info"), "chassis_serial_number"),
                values(getJson("/tm/cloud/sys/system-info").getAsJsonArray("items"), "chassisSerialNumber"));
    }

    /**
     * Collects field of each item as a string, in item order; an item without the field throws.
     */
    private static List<String> values(JsonArray items, String field) {
        List<String> values = new ArrayList<>();
        for (JsonElement item : items) {
            values.add(item.getAsJsonObject().get(field).getAsString());
        }
        return values;
    }

}
