/*
 * Changes the root password in two steps. It first posts the supplied old password as user root to
 * the local login worker, and only if that succeeds does it PUT a root user record with the new
 * password to the users worker. A failure at either step fails the original request with that
 * step's exception.
 */
package com.f5.rest.workers.authn;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.UsersWorkerState;
import com.f5.rest.workers.authn.providers.AuthProviderLoginState;
import com.f5.rest.workers.authn.providers.local.LocalAuthLoginWorker;

public class RootPasswordWorker extends RestWorker {

    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/",
            "authn", "root");

    @Override
    public void onStart(RestServer server) throws Exception {

        //override default action capabilities
        super.setSynchronized(true);
        // Not persisted, replicated or indexed: the worker keeps no state of its own between
        // requests.
        super.setPersisted(false);
        super.setReplicated(false);
        super.setIndexed(false);
        super.setPublic(true);

        super.onStart(server);
    }

    @Override
    protected void onPost(final RestOperation request) {

        final RootPasswordWorkerState passwordState = request.getTypedBody(RootPasswordWorkerState.class);

        // Only null is rejected for the old password, so an empty string still reaches the login
        // check.
        if (passwordState.oldPassword == null) {
            request.fail(new IllegalArgumentException("oldPassword"));
            return;
        }

        // Both null and empty new passwords are rejected before any downstream call.
        if (passwordState.newPassword == null || passwordState.newPassword.isEmpty()) {
            request.fail(new IllegalArgumentException("newPassword"));
            return;
        }

        RestRequestCompletion passwordCheck = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }
            @Override
            public void completed(RestOperation operation) {
                // Runs only after the local login accepted the old password for root.
                changePassword(request, passwordState.newPassword);
            }
        };

        //create a login state to authenticate old password
        AuthProviderLoginState authState = new AuthProviderLoginState();
        // Username is fixed to root regardless of the request body.
        authState.username = "root";
        authState.password = passwordState.oldPassword;

        RestOperation op = RestOperation.create()
                .setUri(makeLocalUri(LocalAuthLoginWorker.WORKER_URI_PATH))
                .setBody(authState)
                .setCompletion(passwordCheck);
        sendPost(op);
    }


    /**
     * Completes the original request only after the users worker accepts the PUT, and propagates
     * its failure otherwise.
     */
    private void changePassword(final RestOperation request, String newPassword) {
        RestRequestCompletion putCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }
            @Override
            public void completed(RestOperation operation) {
                request.complete();
            }
        };

        // Sends name, displayName and password, with both names fixed to root.
        UsersWorkerState user = new UsersWorkerState();
        user.name = "root";
        user.displayName = "root";
        user.password = newPassword;

        RestOperation put = RestOperation.create()
                .setUri(RestHelper.buildLocalUriSafe(getServer(), WellKnownPorts.MCP_USERS_WORKER_URI_PATH, "root"))
                .setBody(user)
                .setCompletion(putCompletion);
        sendPut(put);

    }
}
