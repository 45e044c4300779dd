/*
 * Collection state of a provider's user groups; login reads its items and compares their tmshRole
 * values.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.workers.authn.providers.AuthProviderUserGroupsCollectionState;

public class McpRemoteProviderUserGroupsCollectionState extends AuthProviderUserGroupsCollectionState<McpRemoteUserGroupState> {

}
