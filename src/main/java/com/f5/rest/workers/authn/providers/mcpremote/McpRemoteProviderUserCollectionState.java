/*
 * Collection state of a provider's users, with McpRemoteProviderUserState items that login
 * searches by name.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.workers.authn.providers.AuthProviderUsersCollectionState;

public class McpRemoteProviderUserCollectionState extends AuthProviderUsersCollectionState<McpRemoteProviderUserState> {

}
