/*
 * Users collection worker that binds the generic provider user collection to this package's user
 * and collection state types, and is started as a helper for each provider.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.workers.authn.providers.AuthProviderUserCollectionWorker;

public class McpRemoteProviderUsersCollectionWorker extends AuthProviderUserCollectionWorker<McpRemoteProviderUserState, McpRemoteProviderUserCollectionState> {

    public McpRemoteProviderUsersCollectionWorker() {
        super(McpRemoteProviderUserState.class, McpRemoteProviderUserCollectionState.class);
    }

}
