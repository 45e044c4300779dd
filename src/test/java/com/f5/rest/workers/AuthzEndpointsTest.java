package com.f5.rest.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The other auth endpoints: tokens, groups, permissions, reservations, CORS, root password, tmos provider, device users. */
public class AuthzEndpointsTest {

    private static final String TOKEN = "X-F5-Auth-Token";
    private static final String USERS = "https://localhost/mgmt/shared/authz/users/";
    private static Path deviceFile;
    private static String admin;

    @BeforeClass
    public static void start() throws Exception {
        // The device stand-in starts with one more user than root and admin: erin.
        deviceFile = Files.createTempFile("icontrol", ".json");
        Files.write(deviceFile, ("{\"users\":[{\"name\":\"root\",\"role\":\"USER_ROLE_ADMINISTRATOR\"},"
                + "{\"name\":\"admin\",\"fullName\":\"Admin User\",\"role\":\"USER_ROLE_ADMINISTRATOR\"},"
                + "{\"name\":\"erin\",\"fullName\":\"Erin\"}]}").getBytes());
        System.setProperty("device.icontrol.file", deviceFile.toString());
        System.setProperty("device.stub.file", HostTestSupport.ROOT.resolve("stubs/device.json").toString());
        HostTestSupport.addPamUser("admin", "admin");
        HostTestSupport.start();
        admin = HostTestSupport.login("admin", "admin");
        // The device's admin joins the Administrator role once the device users are mirrored.
        String administrator = null;
        for (int i = 0; i < 160 && (administrator == null || !administrator.contains(USERS + "admin")); i++) {
            Thread.sleep(administrator == null ? 0 : 250);
            administrator = call("GET", "/mgmt/shared/authz/roles/Administrator", null, admin).body;
        }
    }

    private static Response call(String method, String path, String body, String token) throws Exception {
        return HostTestSupport.send(method, path, body, TOKEN, token);
    }

    private static JsonObject ok(String method, String path, String body) throws Exception {
        Response r = call(method, path, body, admin);
        assertEquals(method + " " + path + ": " + r.body, 200, r.status);
        return r.json().getAsJsonObject();
    }

    /** Repeats the request for up to 40 s until it answers the status. */
    private static Response await(int status, String method, String path, String token) throws Exception {
        Response r = call(method, path, null, token);
        for (int i = 0; i < 160 && r.status != status; i++) {
            Thread.sleep(250);
            r = call(method, path, null, token);
        }
        assertEquals(method + " " + path + ": " + r.body, status, r.status);
        return r;
    }

    private static String createUser(String name, String password) throws Exception {
        ok("POST", "/mgmt/shared/authz/users", "{\"name\":\"" + name + "\",\"password\":\"" + password + "\"}");
        HostTestSupport.addPamUser(name, password);
        return HostTestSupport.login(name, password);
    }

    private static Response tmosLogin(String name, String password) throws Exception {
        return HostTestSupport.send("POST", "/mgmt/shared/authn/login", "{\"username\":\"" + name
                + "\",\"password\":\"" + password + "\",\"loginProviderName\":\"tmos\"}");
    }

    private static JsonArray tmosGroups(Response login) {
        return login == null || login.status != 200 ? new JsonArray()
                : login.json().getAsJsonObject().getAsJsonObject("token").getAsJsonArray("groupReferences");
    }

    /** The tmshRole of the one user group of a tmos login. */
    private static String tmshRoleOfOnlyGroup(Response login) throws Exception {
        JsonArray groups = tmosGroups(login);
        assertEquals(login.body, 1, groups.size());
        String link = groups.get(0).getAsJsonObject().get("link").getAsString();
        return ok("GET", link.replace("https://localhost", ""), null).get("tmshRole").getAsString();
    }

    private static JsonObject deviceUser(String name) throws Exception {
        for (JsonElement u : JsonParser.parseString(new String(Files.readAllBytes(deviceFile))).getAsJsonObject()
                .getAsJsonArray("users")) {
            if (name.equals(u.getAsJsonObject().get("name").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void tokenExpiresAfterItsTimeout() throws Exception {
        JsonObject token = HostTestSupport.send("POST", "/mgmt/shared/authn/login",
                "{\"username\":\"admin\",\"password\":\"admin\"}").json().getAsJsonObject().getAsJsonObject("token");
        String value = token.get("token").getAsString();
        String item = "/mgmt/shared/authz/tokens/" + token.get("uuid").getAsString();
        assertEquals(1200, token.get("timeout").getAsInt());

        assertEquals(406, call("PATCH", item, "{\"timeout\":36001}", admin).status);
        assertEquals(3, ok("PATCH", item, "{\"timeout\":3}").get("timeout").getAsInt());
        assertTrue(await(401, "GET", "/mgmt/shared/authz/users", value).body.contains("X-F5-Auth-Token"));
    }

    @Test
    public void localGroupAndResourceGroupGrantAccessAndEffectivePermissionsAgree() throws Exception {
        String carol = createUser("carol", "carol-pw");
        String group = ok("POST", "/mgmt/cm/system/authn/providers/local/groups",
                "{\"name\":\"diagnostics-team\",\"userNames\":[\"carol\"]}").get("selfLink").getAsString();
        // a PATCH of another field keeps the members
        String groupPath = group.replaceFirst("^https?://[^/]+", "");
        ok("PATCH", groupPath, "{\"description\":\"readers\"}");
        assertEquals("[\"carol\"]", ok("GET", groupPath, null).get("userNames").toString());
        String resources = ok("POST", "/mgmt/shared/authz/resource-groups", "{\"name\":\"diagnostics-read\","
                + "\"resources\":[{\"resourceMask\":\"/mgmt/shared/diagnostics\",\"restMethod\":\"GET\"}]}")
                .get("selfLink").getAsString();
        ok("POST", "/mgmt/shared/authz/roles", "{\"name\":\"diagnostics-team-role\","
                + "\"userReferences\":[{\"link\":\"" + group + "\"}],"
                + "\"resourceGroupReferences\":[{\"link\":\"" + resources + "\"}]}");

        // The group is in the token only from the next login.
        carol = HostTestSupport.login("carol", "carol-pw");
        await(200, "GET", "/mgmt/shared/diagnostics", carol);
        assertEquals(401, call("GET", "/mgmt/shared/authz/users", null, carol).status);

        Response permissions = call("POST", "/mgmt/shared/authz/effective-permissions", "{\"resourcePermissions\":["
                + "{\"resource\":{\"resourceMask\":\"/mgmt/shared/diagnostics\",\"restMethod\":\"GET\"}},"
                + "{\"resource\":{\"resourceMask\":\"/mgmt/shared/authz/users\",\"restMethod\":\"GET\"}}]}", carol);
        assertEquals(permissions.body, 200, permissions.status);
        JsonElement list = permissions.json().getAsJsonObject().get("resourcePermissions");
        assertTrue(list.getAsJsonArray().get(0).getAsJsonObject().get("isAllowed").getAsBoolean());
        assertFalse(list.getAsJsonArray().get(1).getAsJsonObject().get("isAllowed").getAsBoolean());
    }

    @Test
    public void remoteResourcesAcceptOnlyReferencesOfTheRightKind() throws Exception {
        String group = ok("POST", "/mgmt/shared/authz/resource-groups", "{\"name\":\"remote-read\","
                + "\"resources\":[{\"resourceMask\":\"/mgmt/shared/echo\",\"restMethod\":\"GET\"}]}")
                .get("selfLink").getAsString();
        ok("POST", "/mgmt/shared/authz/remote-resources", "{\"roleReference\":{\"link\":"
                + "\"https://localhost/mgmt/shared/authz/roles/guest\"},\"resourceGroupReferences\":[{\"link\":\"" + group + "\"}]}");
        Response wrongKind = call("POST", "/mgmt/shared/authz/remote-resources",
                "{\"roleReference\":{\"link\":\"" + group + "\"}}", admin);
        assertEquals(wrongKind.body, 400, wrongKind.status);
    }

    @Test
    public void reservationHoldsAMaskUntilDeleted() throws Exception {
        String body = "{\"name\":\"edit\",\"resourceMasks\":[\"/mgmt/shared/reserved-thing\"]}";
        JsonObject reservation = ok("POST", "/mgmt/shared/multi-user-coordinator", body);
        String role = reservation.getAsJsonObject("editorRoleReference").get("link").getAsString();
        ok("GET", role.replace("https://localhost", ""), null);
        assertEquals(400, call("POST", "/mgmt/shared/multi-user-coordinator", body, admin).status);

        ok("DELETE", reservation.get("selfLink").getAsString().replace("https://localhost", ""), null);
        await(404, "GET", role.replace("https://localhost", ""), admin);
        ok("POST", "/mgmt/shared/multi-user-coordinator", body);
    }

    @Test
    public void corsWhitelistKeepsDomainsInLowerCase() throws Exception {
        JsonObject entry = ok("POST", "/mgmt/shared/cors/whitelist", "{\"domain\":\"Example.COM\"}");
        assertEquals("example.com", entry.get("domain").getAsString());
        assertTrue(ok("GET", "/mgmt/shared/cors/whitelist", null).toString().contains("example.com"));
        assertNotEquals(200, call("PATCH", entry.get("selfLink").getAsString().replace("https://localhost", ""),
                "{\"domain\":\"other.com\"}", admin).status);
    }

    @Test
    public void rootPasswordChangesOnTheDeviceOnlyWithTheOldPassword() throws Exception {
        HostTestSupport.addPamUser("root", "old-root-pw");
        assertNotEquals(200, call("POST", "/mgmt/shared/authn/root",
                "{\"oldPassword\":\"wrong\",\"newPassword\":\"new-root-pw\"}", admin).status);
        assertEquals("!", deviceUser("root").get("encryptedPassword").getAsString());
        ok("POST", "/mgmt/shared/authn/root", "{\"oldPassword\":\"old-root-pw\",\"newPassword\":\"new-root-pw\"}");
        assertTrue(deviceUser("root").get("encryptedPassword").getAsString().startsWith("{SSHA512}"));
    }

    @Test
    public void tmosProviderLogsInWithTheGroupOfTheDeviceRoleAndItsUserGroupsGetTheirResourceGroups()
            throws Exception {
        createUser("tina", "tina-pw");
        Response login = null;
        for (int i = 0; i < 80 && tmosGroups(login).size() == 0; i++) {
            Thread.sleep(login == null ? 0 : 250);
            login = tmosLogin("tina", "tina-pw");
        }
        assertEquals(login.body, 200, login.status);
        String user = login.json().getAsJsonObject().getAsJsonObject("token").getAsJsonObject("user")
                .get("link").getAsString();
        assertTrue(user, user.matches("https://localhost/mgmt/cm/system/authn/providers/tmos/[-0-9a-f]+/users/tina"));
        ok("GET", user.replace("https://localhost", ""), null);

        // The login gives the group of the user's role on the device: guest for tina, a user made
        // through shared/authz/users; admin for admin, whose token then reads the users.
        assertEquals("guest", tmshRoleOfOnlyGroup(login));
        Response adminLogin = tmosLogin("admin", "admin");
        assertEquals("admin", tmshRoleOfOnlyGroup(adminLogin));
        await(200, "GET", "/mgmt/shared/authz/users",
                adminLogin.json().getAsJsonObject().getAsJsonObject("token").get("token").getAsString());
        assertEquals(401, tmosLogin("tina", "wrong").status);

        // The tmos user groups set up each role with the resource groups of its tmsh role.
        JsonObject guest = null;
        for (int i = 0; i < 160 && (guest == null || !guest.has("resourceGroupReferences")); i++) {
            Thread.sleep(guest == null ? 0 : 250);
            guest = ok("GET", "/mgmt/shared/authz/roles/guest", null);
        }
        assertEquals(guest.toString(), 20, guest.getAsJsonArray("resourceGroupReferences").size());
    }

    @Test
    public void usersAreMirroredWithTheDeviceAndGetADefaultRole() throws Exception {
        // erin exists only on the device: the enumerator brings her into shared/authz/users.
        await(200, "GET", "/mgmt/shared/authz/users/erin", admin);

        createUser("frank", "frank-pw");
        assertEquals("frank", deviceUser("frank").get("fullName").getAsString());
        JsonObject role = ok("GET", "/mgmt/shared/authz/roles/shared-authz-users-frank", null);
        assertEquals(USERS + "frank", role.getAsJsonArray("userReferences").get(0).getAsJsonObject()
                .get("link").getAsString());

        ok("DELETE", "/mgmt/shared/authz/users/frank", null);
        assertEquals(null, deviceUser("frank"));
        await(404, "GET", "/mgmt/shared/authz/roles/shared-authz-users-frank", admin);
    }

    @Test
    public void apiRoleCreatorMakesTheInfrastructureRole() throws Exception {
        JsonObject role = ok("GET", "/mgmt/shared/authz/roles/iControl_REST_API_User", null);
        assertTrue(role.getAsJsonObject("properties").get("isInfrastructureUseOnly").getAsBoolean());
        assertTrue(role.get("resources").toString().contains("\"/mgmt/tm/ltm\""));
    }
}
