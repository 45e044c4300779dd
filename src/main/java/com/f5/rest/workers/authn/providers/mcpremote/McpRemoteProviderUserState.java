/*
 * A remote provider user record; login creates one with only the name set.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.workers.authz.UsersState;

public class McpRemoteProviderUserState extends UsersState {

}
