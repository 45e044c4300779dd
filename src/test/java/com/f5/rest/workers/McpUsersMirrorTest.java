package com.f5.rest.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.f5.rest.workers.HostTestSupport.send;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The users mirror on the device path: users made through shared/authz/users go to the device
 * stand-in, and users added to the stand-in's file come back after the mirror's poll.
 */
public class McpUsersMirrorTest {

    private static Path deviceFile;

    @BeforeClass
    public static void startHost() throws Exception {
        deviceFile = Files.createTempDirectory("device").resolve("icontrol.json");
        System.setProperty("device.stub.file", HostTestSupport.ROOT.resolve("stubs/device.json").toString());
        System.setProperty("device.icontrol.file", deviceFile.toString());
        HostTestSupport.start();
    }

    private static JsonObject findUser(JsonObject holder, String listName, String name) {
        for (JsonElement user : holder.getAsJsonArray(listName)) {
            if (name.equals(user.getAsJsonObject().get("name").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject readDevice() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(deviceFile), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void usersGoBothWaysBetweenRestAndTheDevice() throws Exception {
        HostTestSupport.waitFor("/shared/authz/users", 30);
        Response post = send("POST", "/shared/authz/users",
                "{\"name\":\"mirror-bob\",\"displayName\":\"Bob\",\"password\":\"s3cret\"}");
        assertEquals(post.body, 200, post.status);
        JsonObject bob = findUser(readDevice(), "users", "mirror-bob");
        assertNotNull("not on the device", bob);
        assertEquals("Bob", bob.get("fullName").getAsString());
        assertTrue(bob.get("encryptedPassword").getAsString().startsWith("{SSHA512}"));
        // a client's Referer that names the enumerator does not make its request the enumerator's
        post = send("POST", "/mgmt/shared/authz/users", "{\"name\":\"mirror-dan\",\"password\":\"s3cret\"}",
                "Authorization", "Basic YWRtaW46", "Referer", "http://localhost/mgmt/shared/authz/mcp_enumerator");
        assertEquals(post.body, 200, post.status);
        assertNotNull("not on the device", findUser(readDevice(), "users", "mirror-dan"));

        // A user added to the device by editing its file, as a user of the stand-in does.
        JsonObject device = readDevice();
        JsonObject carol = new JsonObject();
        carol.addProperty("name", "mirror-carol");
        carol.addProperty("fullName", "Carol");
        device.getAsJsonArray("users").add(carol);
        Files.write(deviceFile, device.toString().getBytes(StandardCharsets.UTF_8));

        JsonObject restCarol = null;
        for (int i = 0; i < 160 && restCarol == null; i++) {
            Thread.sleep(250);
            restCarol = findUser(HostTestSupport.send("GET", "/shared/authz/users", null).json().getAsJsonObject(),
                    "items", "mirror-carol");
        }
        assertNotNull("not mirrored within 40 s", restCarol);
        assertEquals("Carol", restCarol.get("displayName").getAsString());
    }

}
