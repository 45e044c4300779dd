/*
 * Stores one role resource group: a UUID id marked as primary key, a name marked as natural key,
 * and the set of RoleResource entries it holds.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.Set;
import java.util.UUID;

/**
 * A named set of resources that roles can reference. Groups are posted without a key and looked
 * up by name.
 */
public class RoleResourceGroupState extends RestWorkerState {

    @RestWorkerStatePrimaryKey
    public UUID id;

    @RestWorkerStateNaturalKey
    public String name;

    public Set<RoleResource> resources;
}
