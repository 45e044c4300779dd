/*
 * Base user-group state: a UUID primary key plus a name. The class's simple name feeds the
 * resolver group kind, so renaming it changes that kind.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.UUID;

/**
 * Base state of a user group. The simple name of this class is part of the resolver group kind
 * (see AuthzHelper.GROUP_RESOLVER_USER_GROUPS); subclasses add their own fields.
 */
public class UserGroupsState extends RestWorkerState {
    /**
     * Groups are keyed by this id, not by name.
     */
    @RestWorkerStatePrimaryKey
    public UUID id;
    public String name;
}
