/*
 * Collection state holding the remote provider items as McpRemoteProviderState entries.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.workers.CollectionState;

public class McpRemoteProviderCollectionState extends CollectionState<McpRemoteProviderState> {

}
