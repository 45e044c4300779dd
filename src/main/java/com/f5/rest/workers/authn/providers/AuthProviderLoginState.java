/*
 * Body of a provider login request and of its reply: the caller sends a username and password or a
 * cookie with its digest and time, and the login worker fills in the provider name, the user
 * reference and the group references.
 */
package com.f5.rest.workers.authn.providers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;

import java.util.List;

public class AuthProviderLoginState extends RestWorkerState {

    public String username;
    /**
     * The local login worker sets this to null before it returns the body.
     */
    public String password;

    // The Bigip authentication cookie; when present it is validated instead of the password.
    public String bigipAuthCookie;
    // Used together with timeNow to validate the bigipAuthCookie.
    public String digest;
    // Timestamp used together with digest to validate the bigipAuthCookie.
    public String timeNow;

    public String authProviderName;
    public RestReference userReference;
    public List<RestReference> groupReferences;
}
