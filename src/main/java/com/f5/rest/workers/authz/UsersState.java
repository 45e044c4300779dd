/*
 * State of one user in the group resolver: the user's name and references to the group states it
 * belongs to.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.List;

/**
 * A user as registered with the group resolver. The simple name of this class is part of the
 * resolver group kind (see AuthzHelper.GROUP_RESOLVER_USERS).
 */
public class UsersState extends RestWorkerState {
    /**
     * The name serves as both natural and primary key, so a user's record is identified by its
     * name alone.
     */
    @RestWorkerStateNaturalKey
    @RestWorkerStatePrimaryKey
    public String name;
    public List<RestReference> groupReferences;
}
