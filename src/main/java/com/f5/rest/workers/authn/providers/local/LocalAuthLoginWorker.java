/*
 * Checks local logins and answers with the user's identity and group membership. A POST carries
 * either a device cookie, checked with its digest and time, or a username and password, checked by
 * running pam-authenticator. On success, the worker fetches the local user-groups collection and
 * adds a reference to each group whose member names include the username. A failed check answers
 * 401. The password is removed from the body before the reply.
 */
package com.f5.rest.workers.authn.providers.local;

import com.f5.rest.common.CommandExecuteException;
import com.f5.rest.common.DeviceAuthCookie;
import com.f5.rest.common.DeviceAuthTokenHelper;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.ShellExecutor;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.ShellExecutionResult;
import com.f5.rest.workers.authn.providers.AuthProviderLoginState;
import com.f5.rest.workers.authz.LocalUserGroupsCollectionState;
import com.f5.rest.workers.authz.LocalUserGroupsState;
import com.f5.rest.workers.authz.LocalUserGroupsWorker;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class LocalAuthLoginWorker extends RestWorker {

    /**
     * The path is built from the provider base path, then "local", then "login".
     */
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(
            WellKnownPorts.AUTHN_PROVIDER_PATH, "local", "login");

    @Override
    public void onStart(RestServer server) throws Exception {
        // The local user-groups worker's URI is passed at start; it is the collection that
        // getGroupsAndComplete later queries.
        completeStart(null,
                RestHelper.buildLocalUriSafe(server, LocalUserGroupsWorker.WORKER_URI_PATH));
    }

    /**
     * Returns true only when pam-authenticator exits with status 0. The username may hold only
     * letters, digits, underscore, dot and dash. The password must be non-empty and free of NUL
     * and newline characters, because both values are sent as newline-ended lines on the tool's
     * input. For example, "admin" and "pw" are sent as "admin\npw\n". A null value, a value that
     * fails its pattern, or a CommandExecuteException gives false.
     */
    public static boolean isValidAuth(String username, String password) {
        if (username == null || !username.matches("^[a-zA-Z0-9_.-]+$") || password == null
                || !password.matches("^[^\0\n]+$")) {
            return false;
        }

        ShellExecutionResult result;
        ShellExecutor executor = new ShellExecutor("pam-authenticator");
        try {
            result = executor.execute(String.format("%s\n%s\n", username, password));
        } catch (CommandExecuteException exception) {
            return false;
        }

        if (result.getExitStatus() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onPost(final RestOperation request) {

        final AuthProviderLoginState state = request.getTypedBody(AuthProviderLoginState.class);
        // The provider name is always set to "local", whatever the caller sent.
        state.authProviderName = "local";

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // When a cookie is present, the username and user reference come from the cookie,
                // and any username in the body is overwritten.
                if (state.bigipAuthCookie != null) {
                    DeviceAuthCookie cookie = DeviceAuthTokenHelper
                            .parseAuthCookie(state.bigipAuthCookie);
                    try {
                        // A NoSuchAlgorithmException or UnsupportedEncodingException during
                        // validation ends the request with 401.
                        DeviceAuthTokenHelper.validateCookie(cookie, state.digest, state.timeNow);
                    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                        String error = String.format("Authentication failed - invalid cookie.");
                        request.setStatusCode(401);
                        request.fail(new SecurityException(error));
                        return;
                    }
                    state.username = cookie.user;
                    state.userReference = cookie.getUserReference();
                } else {
                    boolean isAuthenticated = isValidAuth(state.username, state.password);
                    state.password = null;

                    // replace the body so the password is not returned
                    request.setBody(state);

                    if (!isAuthenticated) {
                        String error = String.format("Authentication failed.");
                        request.setStatusCode(401);
                        request.fail(new SecurityException(error));
                        return;
                    }
                    // The user reference is the public URI of the authz users path followed by the
                    // username.
                    state.userReference = new RestReference(
                            makePublicUri(RestHelper.buildUriPath(
                                    WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH, state.username)));
                }
                // Both successful branches end here, where the group lookup finishes the request.
                getGroupsAndComplete(request, state);
            }
        };
        // The check runs as a task scheduled with zero delay, not inside onPost itself.
        scheduleTaskOnce(task, 0);
    }

    /**
     * Sends a GET for the whole local user-groups collection and selects groups by exact username
     * match. For example, with groups A whose userNames are [admin, bob] and B whose userNames are
     * null, the user admin gets only A's selfLink. Groups with null userNames are always skipped.
     */
    private void getGroupsAndComplete(final RestOperation request, final AuthProviderLoginState state) {
        RestRequestCompletion getGroupsCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // If the group fetch fails, the login request fails with the same exception.
                request.fail(ex);
            }

            @Override
            public void completed(RestOperation operation) {
                LocalUserGroupsCollectionState groupsCollection = operation
                        .getTypedBody(LocalUserGroupsCollectionState.class);

                state.groupReferences = new ArrayList<RestReference>();

                for (LocalUserGroupsState group : groupsCollection.items) {
                    if (group.userNames != null && group.userNames.contains(state.username)) {
                        state.groupReferences.add(new RestReference(group.selfLink));
                    }
                }

                // The body is set again so the reply carries the new group references.
                request.setBody(state);
                request.complete();
            }
        };

        RestOperation getGroups = RestOperation.create()
                .setUri(makeLocalUri(LocalUserGroupsWorker.WORKER_URI_PATH))
                .setCompletion(getGroupsCompletion);

        sendGet(getGroups);
    }

}
