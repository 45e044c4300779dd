/*
 * Starts a host with one PAM user, then checks two things at the login endpoint. The right
 * password gets a token that works. After AuthnWorker.MAX_NUMBER_LOGIN_FAILURES wrong passwords,
 * even the right password is refused with 401 and the lockout message. The token taken before the
 * failures is checked again at the end, so the lockout blocks new logins but not tokens already
 * issued.
 */
package com.f5.rest.workers.authn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.f5.rest.workers.HostTestSupport;
import com.f5.rest.workers.HostTestSupport.Response;

/** Login through /mgmt/shared/authn/login with the local provider, and the lockout after five failures. */
public class AuthnLoginTest {

    private static final String LOGIN = "/mgmt/shared/authn/login";

    @BeforeClass
    public static void start() throws Exception {
        HostTestSupport.addPamUser("admin", "admin");
        HostTestSupport.start();
    }

    @Test
    public void rightPasswordGetsTokenAndFiveFailuresLockTheUserOut() throws Exception {
        // The token is taken before any failure so it can be reused after the lockout.
        String token = HostTestSupport.login("admin", "admin");
        assertEquals(200, HostTestSupport.send("GET", "/mgmt/shared/authz/users", null,
                "X-F5-Auth-Token", token).status);

        // Counts from 1 so each failure message names its try. With the limit of five, tries 1 to
        // 5 are plain failures and the sixth is the first locked one.
        for (int i = 1; i <= AuthnWorker.MAX_NUMBER_LOGIN_FAILURES; i++) {
            Response wrong = HostTestSupport.send("POST", LOGIN, "{\"username\":\"admin\",\"password\":\"wrong\"}");
            assertEquals("try " + i + ": " + wrong.body, 401, wrong.status);
            assertTrue(wrong.body, wrong.body.contains("Authentication failed."));
        }

        // The sixth try is refused even with the right password.
        Response sixth = HostTestSupport.send("POST", LOGIN, "{\"username\":\"admin\",\"password\":\"admin\"}");
        assertEquals(sixth.body, 401, sixth.status);
        assertTrue(sixth.body, sixth.body.contains(AuthnWorker.MAX_NUMBER_LOGIN_FAILURE_MSG));

        // A token issued before the lockout still works.
        assertEquals(200, HostTestSupport.send("GET", "/mgmt/shared/authz/users", null,
                "X-F5-Auth-Token", token).status);
    }
}
