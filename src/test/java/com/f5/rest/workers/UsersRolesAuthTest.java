/*
 * Registers a PAM user "admin", starts the host and logs in once before any test. The returned
 * token is sent under the X-F5-Auth-Token header for every admin call. Tests create users and a
 * role through the authz endpoints, then log in as a second user to see that its access widens
 * only to what the role grants. A final test checks that requests without a valid token are
 * refused. All tests share one host and the admin token, so users and roles created in one test
 * remain visible to the others.
 */
package com.f5.rest.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport.Response;
import com.google.gson.JsonElement;

/** Users in shared/authz/users, a role limiting a second user, and the forwarder refusing requests without a token. */
public class UsersRolesAuthTest {

    /**
     * Header name under which each authenticated send passes the token that login returned.
     */
    private static final String TOKEN = "X-F5-Auth-Token";
    /**
     * Set once by start before any test runs; every test reuses this token instead of logging in
     * again.
     */
    private static String admin;

    @BeforeClass
    public static void start() throws Exception {
        // Admin is added to PAM before the host starts, and login afterwards turns the PAM
        // password into a token.
        HostTestSupport.addPamUser("admin", "admin");
        HostTestSupport.start();
        admin = HostTestSupport.login("admin", "admin");
    }

    @Test
    public void userCreatedWithPasswordShowsInUsersGet() throws Exception {
        Response created = HostTestSupport.send("POST", "/mgmt/shared/authz/users",
                "{\"name\":\"alice\",\"password\":\"alice-pw\"}", TOKEN, admin);
        assertEquals(created.body, 200, created.status);
        // The create response must echo neither the plain password nor an encryptedPassword field.
        assertFalse(created.body, created.body.contains("alice-pw") || created.body.contains("encryptedPassword"));

        boolean listed = false;
        Response users = HostTestSupport.send("GET", "/mgmt/shared/authz/users", null, TOKEN, admin);
        for (JsonElement item : users.json().getAsJsonObject().getAsJsonArray("items")) {
            // The |= keeps listed true once any item named alice is seen; an item without a name
            // field would throw rather than be skipped.
            listed |= "alice".equals(item.getAsJsonObject().get("name").getAsString());
        }
        assertTrue(users.body, listed);

        Response noPassword = HostTestSupport.send("POST", "/mgmt/shared/authz/users", "{\"name\":\"nopw\"}",
                TOKEN, admin);
        // A user posted without a password is rejected with 400.
        assertEquals(noPassword.body, 400, noPassword.status);
    }

    @Test
    public void roleLimitsWhatASecondUserMayGet() throws Exception {
        assertEquals(200, HostTestSupport.send("POST", "/mgmt/shared/authz/users",
                "{\"name\":\"bob\",\"password\":\"bob-pw\"}", TOKEN, admin).status);
        // Bob exists both as an authz user and as a PAM user; login checks the PAM password, and
        // before any role bob gets 401 on diagnostics.
        HostTestSupport.addPamUser("bob", "bob-pw");
        String bob = HostTestSupport.login("bob", "bob-pw");
        assertEquals(401, HostTestSupport.send("GET", "/mgmt/shared/diagnostics", null, TOKEN, bob).status);

        // The role references bob by the public link of his user and grants exactly GET on
        // /mgmt/shared/diagnostics.
        Response role = HostTestSupport.send("POST", "/mgmt/shared/authz/roles",
                "{\"name\":\"diagnostics-reader\","
                + "\"userReferences\":[{\"link\":\"https://localhost/mgmt/shared/authz/users/bob\"}],"
                + "\"resources\":[{\"resourceMask\":\"/mgmt/shared/diagnostics\",\"restMethod\":\"GET\"}]}",
                TOKEN, admin);
        assertEquals(role.body, 200, role.status);

        Response allowed = null;
        // The role may take effect after a delay, so GET is retried up to 40 times: first at once,
        // then 250 ms apart (about 10 s in all), stopping at the first 200.
        for (int i = 0; i < 40 && (allowed == null || allowed.status != 200); i++) {
            Thread.sleep(allowed == null ? 0 : 250);
            allowed = HostTestSupport.send("GET", "/mgmt/shared/diagnostics", null, TOKEN, bob);
        }
        assertEquals(allowed.body, 200, allowed.status);
        // Only GET was granted, so POST to the same path and GET on the users list stay 401 for
        // bob while admin still gets 200.
        assertEquals(401, HostTestSupport.send("POST", "/mgmt/shared/diagnostics", "{}", TOKEN, bob).status);
        assertEquals(401, HostTestSupport.send("GET", "/mgmt/shared/authz/users", null, TOKEN, bob).status);
        assertEquals(200, HostTestSupport.send("GET", "/mgmt/shared/authz/users", null, TOKEN, admin).status);
    }

    @Test
    public void requestWithoutTokenIsRefused() throws Exception {
        // Sent with no header pair at all; the 401 body names the missing header, token or cookie.
        Response none = HostTestSupport.send("GET", "/mgmt/shared/authz/users", null);
        assertEquals(none.body, 401, none.status);
        assertTrue(none.body, none.body.contains("no user authentication header/token/cookie"));

        // A token value that login never issued is refused the same way.
        Response unknown = HostTestSupport.send("GET", "/mgmt/shared/authz/users", null, TOKEN, "NOT-A-TOKEN");
        assertEquals(unknown.body, 401, unknown.status);
    }
}
