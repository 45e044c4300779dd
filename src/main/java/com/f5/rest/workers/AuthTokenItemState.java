/*
 * Holds one auth token record kept in the token collection: the UUID key, the token string that
 * lookups use, the owner's identity and group references, and lifetime data. When the token, name,
 * address, startTime, timeout or partition is missing, the worker fills it in.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AuthTokenItemState extends RestWorkerState {
    @RestWorkerStatePrimaryKey
    @RestWorkerStateNaturalKey
    public UUID uuid; // key of the auth token

    public String name;
    public String token; // hashed UUID, used to look the token up
    public String description;
    public String userName;
    public String authProviderName;
    public RestReference user;
    public List<RestReference> groupReferences;
    /**
     * Zero means unset. The worker replaces it with 1200 seconds and rejects any value above
     * 36000.
     */
    public int timeout; // not necessary to set at creation
    // @optional - default value will be set later
    public Date startTime; // @optional - when the token was created
    public String address; // @optional - auto generated from the X-Forwarded-For header
    // @optional - default value will be set later
    public String partition; // destination partition for the auth-token
}
