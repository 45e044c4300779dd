/*
 * Result shape for effective permissions: a device reference plus a list, starting empty, that
 * pairs each role resource with an allowed flag.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.RoleResource;

import java.util.ArrayList;
import java.util.List;

public class EffectivePermissionsState extends RestWorkerState {

    public static class RoleResourcePermission {
        public RoleResourcePermission(RoleResource res) {
            this.resource = res;
        }

        /**
         * Starts false; new Boolean creates a separate instance, so compare with equals, not ==.
         */
        public Boolean isAllowed = new Boolean(false);
        public RoleResource resource;
    }

    public RestReference deviceReference;
    public List<RoleResourcePermission> resourcePermissions = new ArrayList<RoleResourcePermission>();
}
