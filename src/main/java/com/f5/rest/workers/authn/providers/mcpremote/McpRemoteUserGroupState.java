/*
 * User group state carrying tmshRole, the role name that login compares with the user's roles when
 * choosing groups.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.workers.authz.UserGroupsState;

public class McpRemoteUserGroupState extends UserGroupsState {

    public String tmshRole;
}
