/*
 * Stored record for one authentication provider, keyed by a UUID and by a name, that points to the
 * provider's login, users and user-groups endpoints.
 */
package com.f5.rest.workers.authn.providers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.UUID;

public class AuthProviderState extends RestWorkerState {
    
    public @RestWorkerStatePrimaryKey UUID id;
    public @RestWorkerStateNaturalKey String name;
    
    public RestReference loginReference;
    public RestReference usersReference;
    public RestReference groupsReference;
}
