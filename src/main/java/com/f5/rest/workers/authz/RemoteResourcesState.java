/*
 * Stored record linking one role to device groups and resource groups, keyed by uuid;
 * EffectivePermissionsWorker reads it with the role and resource groups expanded.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.List;
import java.util.UUID;

public class RemoteResourcesState extends RestWorkerState {

    /**
     * The same uuid serves as both primary key and natural key.
     */
    @RestWorkerStatePrimaryKey
    @RestWorkerStateNaturalKey
    public UUID uuid;

    public RestReference roleReference;

    public List<RestReference> deviceGroupReferences;
    public List<RestReference> resourceGroupReferences;
}
