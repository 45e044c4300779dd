package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.Map;
import java.util.Set;

/**
 * Represents a particular role, made up of a name plus mask and method. This
 * allows you to specify wildcards for resources. e.g. /local/logins/*
 */
public class RolesWorkerState extends RestWorkerState {

    /**
     * name is both the natural and the primary key, so two roles cannot share a name.
     */
    @RestWorkerStateNaturalKey
    @RestWorkerStatePrimaryKey
    public String name;
    public String displayName;
    public Set<RestReference> userReferences;
    public Set<RoleResource> resources;
    public Set<RestReference> resourceGroupReferences;
    public Map<String, Object> properties;
    public String description;
}
