/*
 * Handles login POSTs for the remote provider. It authenticates either from a device auth cookie
 * or from a username and password, then finds the user in the sibling users collection, creating
 * the user on first login. Next it collects the user's role names and adds links to every user
 * group whose role is among them. Each step is an asynchronous request whose completion starts the
 * next, and one AuthProviderLoginState object is filled in along the way and returned as the
 * response body. A failure of the users or user-groups requests fails the login.
 */
package com.f5.rest.workers.authn.providers.mcpremote;

import com.f5.rest.common.DeviceAuthCookie;
import com.f5.rest.common.DeviceAuthTokenHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.TMParsedStats;
import com.f5.rest.common.TMStatTable;
import com.f5.rest.icrd.IcrObject;
import com.f5.rest.workers.authn.providers.AuthProviderLoginState;
import com.f5.rest.workers.authn.providers.local.LocalAuthLoginWorker;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class McpRemoteProviderLoginWorker extends RestWorker {

    /**
     * Turned into a config path by IcrObject.makeIcrConfigPath and read with the user's own
     * credentials to learn that user's roles.
     */
    private static final String ICR_USER_STATS_PATH = "auth/user/stats";

    @Override
    public void onPost(RestOperation request) {

        AuthProviderLoginState state = request.getTypedBody(AuthProviderLoginState.class);

        // The work runs in a task scheduled with zero delay, so onPost returns at once and the
        // request is completed or failed later from the callbacks.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // With a cookie, the username comes from the cookie and replaces any username in
                // the body; without one, username and password are checked by
                // LocalAuthLoginWorker.isValidAuth.
                if (state.bigipAuthCookie != null) {

                    DeviceAuthCookie cookie = DeviceAuthTokenHelper.parseAuthCookie(state.bigipAuthCookie);

                    try {
                        // Validation uses the body's digest and timeNow, and the two checked
                        // exceptions it declares are answered with status 401.
                        DeviceAuthTokenHelper.validateCookie(cookie, state.digest, state.timeNow);
                    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                        String error = String.format("Authentication failed - invalid cookie.");
                        // The status is set before fail so the failure is reported as 401.
                        request.setStatusCode(401);
                        request.fail(new SecurityException(error));
                        return;
                    }

                    state.username = cookie.user;

                } else {
                    boolean isAuthenticated = LocalAuthLoginWorker.isValidAuth(state.username, state.password);
                    if (!isAuthenticated) {
                        String error = String.format("Authentication failed.");
                        request.setStatusCode(401);
                        request.fail(new SecurityException(error));
                        return;
                    }
                }

                // Reached only after one of the two authentication branches succeeded.
                getUserRef(request, state);
            }
        };

        scheduleTaskOnce(task, 0);

    }

    /**
     * Looks up the user in the sibling users collection. The first item whose name equals the
     * username exactly (case-sensitive) supplies userReference; if nothing matches, createUser
     * runs.
     */
    private void getUserRef(RestOperation request, AuthProviderLoginState state) {

        // Replaces the last segment of this worker's path with "users", so a path like /x/y/z
        // becomes /x/y/users.
        String uriPath = RestHelper.buildUriPath(
                getUri().getPath().substring(0, getUri().getPath().lastIndexOf('/')), "users");

        RestOperation getUsers = RestOperation.create().setUri(makeLocalUri(uriPath))
                .setCompletion(new RestRequestCompletion() {

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }

                    @Override
                    public void completed(RestOperation operation) {

                        McpRemoteProviderUserCollectionState collectionState = operation
                                .getTypedBody(McpRemoteProviderUserCollectionState.class);

                        for (McpRemoteProviderUserState user : collectionState.items) {
                            if (state.username.equals(user.name)) {
                                state.userReference = new RestReference(user.selfLink);
                                getMcpRoles(request, state);
                                return;
                            }
                        }

                        createUser(request, state);
                    }
                });

        sendGet(getUsers);
    }

    /**
     * Runs when no user with this name exists yet. It posts a record with only the name set and
     * takes userReference from the created item's selfLink in the response.
     */
    private void createUser(RestOperation request, AuthProviderLoginState state) {

        String uriPath = RestHelper.buildUriPath(
                getUri().getPath().substring(0, getUri().getPath().lastIndexOf('/')), "users");

        McpRemoteProviderUserState user = new McpRemoteProviderUserState();
        user.name = state.username;

        RestOperation createUser = RestOperation.create().setUri(makeLocalUri(uriPath)).setBody(user)
                .setCompletion(new RestRequestCompletion() {

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        McpRemoteProviderUserState user = operation.getTypedBody(McpRemoteProviderUserState.class);
                        state.userReference = new RestReference(user.selfLink);
                        getMcpRoles(request, state);
                    }
                });

        sendPost(createUser);
    }

    /**
     * Builds the set of role names used to pick user groups. With a cookie, the single role comes
     * from the cookie, mapped through McpRolesHelper.properNameMap. Otherwise the stats path is
     * queried as the user, with the user's password, and each returned table's "role" value is
     * added.
     */
    private void getMcpRoles(RestOperation request, AuthProviderLoginState state) {

        Set<String> roles = new HashSet<>();

        if (state.bigipAuthCookie != null) {
            DeviceAuthCookie cookie = DeviceAuthTokenHelper.parseAuthCookie(state.bigipAuthCookie);
            // A role missing from the map adds null to the set. That null matches nothing, because
            // groups with a null tmshRole are skipped.
            roles.add(McpRolesHelper.properNameMap.get(cookie.role));
            getGroupAndComplete(request, roles, state);
            return;
        }

        RestOperation getRoles = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(URI.create(IcrObject.makeIcrConfigPath(new String[] { ICR_USER_STATS_PATH })),
                        getServer().getPort()))
                .setBasicAuthorization(state.username, state.password)
                .setCompletion(new RestRequestCompletion() {

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().fineFmt("Unable to get stats for %s: %s", state.username,
                                RestHelper.throwableStackToString(ex));
                        // A failed stats request is only logged; the login still completes, with
                        // an empty role set and therefore no group links.
                        getGroupAndComplete(request, roles, state);
                    }

                    @Override
                    public void completed(RestOperation operation) {

                        TMParsedStats parsedStats = TMParsedStats
                                .fromJson(operation.getParsedBody().getAsJsonObject());

                        for (TMStatTable table : parsedStats.tables) {
                            String roleName = table.simpleValues.get("role");
                            roles.add(roleName);
                        }

                        getGroupAndComplete(request, roles, state);
                    }
                });

        sendGet(getRoles);

    }

    /**
     * Lists the sibling user-groups collection and keeps the link of every group whose tmshRole is
     * in the role set, then completes the request with the filled state. For example, roles {r1}
     * and groups with tmshRole r1, r2 and null yield one group link.
     */
    private void getGroupAndComplete(RestOperation request, Set<String> roles, AuthProviderLoginState state) {

        String uriPath = RestHelper.buildUriPath(
                getUri().getPath().substring(0, getUri().getPath().lastIndexOf('/')), "user-groups");

        RestOperation getUserGroup = RestOperation.create().setUri(makeLocalUri(uriPath))
                .setCompletion(new RestRequestCompletion() {

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(ex);
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        // A fresh list is created so the response holds only the groups matched in
                        // this call.
                        state.groupReferences = new ArrayList<>();

                        McpRemoteProviderUserGroupsCollectionState collectionState = operation
                                .getTypedBody(McpRemoteProviderUserGroupsCollectionState.class);

                        for (McpRemoteUserGroupState groupState : collectionState.items) {

                            if (groupState.tmshRole != null && roles.contains(groupState.tmshRole)) {
                                state.groupReferences.add(new RestReference(groupState.selfLink));
                            }
                        }

                        request.setBody(state);
                        request.complete();
                    }
                });

        sendGet(getUserGroup);
    }
}
