package com.f5.rest.workers.authn;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.AuthTokenItemState;

/**
 * BIG-IQ user authentication worker state
 */
public class AuthnWorkerState extends RestWorkerState {
    public String username;

    //One of the password or bigipAuthCookie must not be null.

    //Plain text password.
    public String password;

    /**
     * When set, timeNow and digest must also be present, or AuthnWorker rejects the login with
     * 401.
     */
    public String bigipAuthCookie;
    public String digest;
    public String timeNow;

    public RestReference loginReference;

    public String loginProviderName;

    public AuthTokenItemState token;
    /**
     * Only false skips the token; null counts as true.
     */
    public Boolean needsToken;
}
