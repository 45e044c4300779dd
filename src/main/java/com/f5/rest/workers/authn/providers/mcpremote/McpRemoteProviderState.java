/*
 * Stored state of one remote provider; it adds nothing to AuthProviderState.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.workers.authn.providers.AuthProviderState;

public class McpRemoteProviderState extends AuthProviderState {

}
