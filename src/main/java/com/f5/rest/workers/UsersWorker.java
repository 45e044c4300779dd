/*
 * Keeps a REST collection of users in step with the MCP users worker on the same server. Creates,
 * updates and deletes from clients are first sent to the MCP users endpoint, and the local
 * collection is completed only when that call succeeds. Requests whose referer ends with the MCP
 * users path are completed locally without a second round trip. Users are registered with the
 * group resolver on start and after each local post, and unregistered after each delete. PATCH and
 * PUT both go through doUpdate, which validates, may verify the caller's old password with the
 * authn worker, and then calls updateMcp.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestOperation.RestMethod;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateDifferencerParams;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.authn.AuthnWorker;
import com.f5.rest.workers.authn.AuthnWorkerState;
import com.f5.rest.workers.authz.AuthzHelper;
import com.f5.rest.workers.authz.UsersState;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Collection worker whose items are UsersWorkerState and whose collection state is
 * UsersCollectionState; completeOperation clears passwords from any body whose class is exactly
 * UsersWorkerState.
 */
public class UsersWorker extends RestCollectionWorker<UsersWorkerState, UsersCollectionState> {

    public UsersWorker() {
        super(UsersWorkerState.class, UsersCollectionState.class);
    }

    @Override
    public void onStart(RestServer server) throws Exception {

        // onStartCompleted walks collectionState.items, so start asks for the full stored state
        // rather than a partial one.
        setFullStateRequiredOnStart(true);

        completeStart(this.collectionClass, getConfigIndexUri(), getStorageUri());
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx)
            throws Exception {
        // Register the stored users with the group resolver
        UsersCollectionState collectionState = (UsersCollectionState) state;
        // A null state skips registration, but the base class is still told that start finished.
        if (collectionState != null) {
            for (UsersWorkerState user : collectionState.items) {
                UsersState userState = AuthzHelper.userWorkerStateToUsersState(user);
                AuthzHelper.registerUserWithGroupResolver(userState);
            }
        }
        // Runs after the loop, so every stored user is registered before the base class completes
        // its start handling.
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
    }

    /**
     * Deletes the user from the MCP first and then locally. Deletes that
     * come from the MCP itself (checked by referer) are completed directly.
     * @param request
     */
    @Override
    public void onDelete(final RestOperation request) {
        // Parsed before the referer check because the name is needed both for the log line and for
        // the MCP URI.
        final UsersWorkerState retrievedState = getStateFromRequest(request);
        if (this.isFromMcp(request)) {
            getLogger().finestFmt("Received delete request from MCP for user %s.", retrievedState.name);
            // The MCP already removed the user, so forwarding the delete back to it would only
            // start another round trip.
            this.completeDelete(request);
            return;
        }

        // The local item is deleted only after the MCP succeeds; on failure the client request
        // fails with the MCP exception and the local item stays.
        RestRequestCompletion onMcpCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation mcpRequest) {
                UsersWorker.this.completeDelete(request);
            }

            @Override
            public void failed(Exception ex, RestOperation mcpRequest) {
                UsersWorker.this.getLogger().fineFmt("Deleting user %s from mcp failed.",
                        retrievedState.name);
                request.fail(ex);
            }
        };
        // Targets the single MCP user by passing the user name as an extra path argument after the
        // MCP users path.
        URI opUri = RestHelper.buildLocalUriSafe(this.getServer(),
                WellKnownPorts.MCP_USERS_WORKER_URI_PATH, retrievedState.name);
        // A null URI means the path could not be built; the request fails with a
        // URISyntaxException whose input is the well-known path.
        if (opUri == null) {
            request.fail(new URISyntaxException(WellKnownPorts.MCP_USERS_WORKER_URI_PATH,
                    "Could not build a URI for the MCP users worker from the well known path."));
            return;
        }
        RestOperation deleteToMcp = RestOperation.create().setUri(opUri)
                .setMethod(RestMethod.DELETE)
                .setCompletion(onMcpCompletion);
        this.sendRequest(deleteToMcp);
    }

    @Override
    public void onDeleteCompleted(RestOperation request) {
        // The request body is read as UsersState so the group resolver can drop the same user it
        // was given on post.
        UsersState user = request.getTypedBody(UsersState.class);
        AuthzHelper.unregisterUserWithGroupResolver(user);
        // completes the delete operation
        request.complete();
    }

    @Override
    public void onPost(final RestOperation request) {
        final UsersWorkerState postedItem = getStateFromRequest(request);
        // validateFields has already failed the request when it returns false, so the method only
        // returns.
        if (!this.validateFields(postedItem, request)) {
            return;
        }

        // MCP-originated creates are still validated but are not sent back to the MCP.
        if (this.isFromMcp(request)) {
            getLogger().finestFmt("Received a create request from MCP for user %s.", postedItem.name);
            this.completePost(request);
            return;
        }

        // if the request has originated from the REST client, then we 1st create the user
        // in the MCP and then in the local REST layer
        RestRequestCompletion onMcpCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation mcpRequest) {
                // The MCP response supplies the password fields that are stored locally, replacing
                // the values the client posted.
                UsersWorkerState mcpUser = mcpRequest.getTypedBody(UsersWorkerState.class);
                postedItem.password = mcpUser.password;
                postedItem.encryptedPassword = mcpUser.encryptedPassword;
                request.setBody(postedItem);
                UsersWorker.this.completePost(request);
            }

            @Override
            public void failed(Exception ex, RestOperation mcpRequest) {
                UsersWorker.this.getLogger().fineFmt("Posting user %s to mcp failed.",
                        postedItem.name);
                request.fail(ex);
            }
        };
        // Creates go to the MCP collection path with no user name appended.
        URI opUri = RestHelper.buildLocalUriSafe(this.getServer(),
                WellKnownPorts.MCP_USERS_WORKER_URI_PATH);
        if (opUri == null) {
            request.fail(new URISyntaxException(WellKnownPorts.MCP_USERS_WORKER_URI_PATH,
                    "Could not build a URI for the MCP users worker from the well known path."));
            return;
        }
        RestOperation postToMcp = RestOperation.create().setUri(opUri).setMethod(RestMethod.POST)
                .setBody(postedItem)
                .setCompletion(onMcpCompletion);
        this.sendRequest(postToMcp);
    }

    @Override
    public void onPostCompleted(RestOperation request) {
        UsersState user = request.getTypedBody(UsersState.class);
        // The user is added to the group resolver only after the local create, so a failed MCP
        // post never registers anyone.
        AuthzHelper.registerUserWithGroupResolver(user);
        // complete the post operation
        request.complete();
    }

    /**
     * Returns false only after failing the request. It also fills displayName from name when
     * displayName is missing. A password is required only on POST: for example, {name:"bob"} with
     * neither password field fails on POST but passes on PATCH, and displayName becomes "bob".
     */
    private boolean validateFields(UsersWorkerState newState, RestOperation request) {
        if (newState == null || newState.name == null) {
            request.fail(new IllegalStateException("Request body requires name field."));
            return false;
        }

        if (newState.displayName == null) {
            newState.displayName = newState.name;
        }

        if (request.getMethod().equals(RestMethod.POST) && newState.password == null
                && newState.encryptedPassword == null) {
            request.fail(new IllegalStateException("Request body requires password field."));
            return false;
        }
        return true;
    }

    @Override
    protected void onPatch(RestOperation request) {
        // clientState holds what the client sent, storageState the stored item, and mergedState
        // the two combined.
        RestCollectionMergeResult<UsersWorkerState> mergeResult =
                getMergeResultFromRequest(request);

        // Fail the request if both password and
        // encryptedPassword are set.
        if (mergeResult.clientState.password != null &&
                mergeResult.clientState.encryptedPassword != null) {
            // Both fields set at once is rejected before anything reaches the MCP.
            request.fail(new IllegalArgumentException("password and encryptedPassword"));
            return;

        }

        /*
         * After merge, if the client set one of them, clear the other
         * one in the merged state.
         */
        if (mergeResult.clientState.password != null) {
            mergeResult.mergedState.encryptedPassword = null;
        } else if (mergeResult.clientState.encryptedPassword != null) {
            mergeResult.mergedState.password = null;
        }

        // When the merged state matches storage, the stored item is returned as the body and the
        // request completes without contacting the MCP.
        if (RestHelper.isDuplicateState(mergeResult.mergedState, mergeResult.storageState, null,
                            null)) {

            getLogger().finestFmt("patch %s: no changes",mergeResult.mergedState.name);
            request.setBody(mergeResult.storageState);
            request.complete();
            return;
        }

        // The stored state is passed on so updateMcp can skip the MCP when no MCP field changed.
        doUpdate(request, mergeResult.mergedState, mergeResult.storageState);
    }

    @Override
    protected void onPut(RestOperation request) {
        final UsersWorkerState putState = getAndValidateStateForPut(request);
        // PUT passes no stored state, so updateMcp always sends the update to the MCP.
        doUpdate(request, putState, null);
    }

    private void doUpdate(RestOperation request, final UsersWorkerState userState,
            final UsersWorkerState storedUserState) {
        // Re-use the same validation logic employed by onPOST()
        if (!validateFields(userState, request)) {
            return;
        }

        // MCP-originated updates are saved locally through completeRequest without being forwarded
        // again.
        if (this.isFromMcp(request)) {
            getLogger().finestFmt("Received a create request from MCP for user %s.",
                    userState.name);
            this.completeRequest(request, false);
            return;
        }

        // Only a plaintext password starts the password checks; an encryptedPassword alone goes
        // straight to updateMcp.
        if (userState.password != null) {
            // Compares the target name with the authenticated user to tell an update of someone
            // else from a change of one's own password.
            if (!(userState.name.equals(request.getAuthUser()))) {
                // Modifying some other user.
                updateMcp(request, userState, storedUserState);
            } else {
                // Changing my own password. The old password is required.
                if (userState.oldPassword == null || userState.oldPassword.isEmpty()) {
                    request.fail(new IllegalArgumentException(
                            "oldPassword must be included to change the password"));
                    return;
                }

                // On success oldPassword is cleared before the state goes to the MCP and is saved.
                // On failure the authn error is replaced with a fixed "old password is invalid"
                // message.
                RestRequestCompletion checkPasswordCompletion = new RestRequestCompletion() {

                    @Override
                    public void completed(RestOperation operation) {
                        // Don't allow oldPassword to make it into REST layer.
                        userState.oldPassword = null;
                        updateMcp(request, userState, storedUserState);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        request.fail(new IllegalArgumentException("The old password is invalid."));
                    }
                };

                // Checks the old password as a login for the authenticated user; needsToken is
                // false because only the check is wanted.
                AuthnWorkerState authnState = new AuthnWorkerState();
                authnState.username = request.getAuthUser();
                authnState.password = userState.oldPassword;
                authnState.needsToken = false;

                RestOperation postToAuthn = RestOperation.create()
                        .setUri(buildLocalUri(AuthnWorker.WORKER_URI_PATH)).setBody(authnState)
                        .setCompletion(checkPasswordCompletion);
                sendPost(postToAuthn);
            }
        } else {
            updateMcp(request, userState, storedUserState);
        }
    }

    /**
     * Builds a new object with only the four fields the MCP uses, so comparing two of these
     * ignores every other field and leaves the inputs unchanged.
     */
    private UsersWorkerState getMcpUserState(UsersWorkerState userState) {
        UsersWorkerState mcpState = new UsersWorkerState();
        mcpState.name = userState.name;
        mcpState.displayName = userState.displayName;
        mcpState.password = userState.password;
        mcpState.encryptedPassword = userState.encryptedPassword;

        return mcpState;
    }

    private void updateMcp(RestOperation request, final UsersWorkerState userState,
            final UsersWorkerState storedUserState) {

        // Only PATCH passes a stored state, so only PATCH can skip the MCP call.
        if (storedUserState != null) {
            RestWorkerStateDifferencerParams params = RestWorkerStateDifferencerParams.create(true);
            // groupReferences is named as ignored by the comparison.
            params.fieldNamesToIgnore.add("groupReferences");

            // When the MCP fields are equal, only local fields changed, so the merged state is
            // saved locally without an MCP round trip.
            if (RestHelper.isDuplicateState(getMcpUserState(userState),
                            getMcpUserState(storedUserState), null, params)) {
                getLogger().fineFmt("patch %s: no MCP changes",userState.name);
                this.completeRequest(request, false);
                return;
            }
        }
        RestRequestCompletion onMcpCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation mcpRequest) {
                // If no password was supplied, read the stored one
                if (userState.password == null && userState.encryptedPassword == null) {
                    UsersWorker.this.getPasswordAndCompleteRequest(userState, request);
                    return;
                }
                UsersWorkerState mcpUser = mcpRequest.getTypedBody(UsersWorkerState.class);
                // The password fields in the MCP response replace the ones sent, so the local copy
                // holds what the MCP returned.
                userState.password = mcpUser.password;
                userState.encryptedPassword = mcpUser.encryptedPassword;
                request.setBody(userState);
                UsersWorker.this.completeRequest(request, false);
            }

            @Override
            public void failed(Exception ex, RestOperation mcpRequest) {
                UsersWorker.this.getLogger().fineFmt("Updating user %s to mcp failed.",
                        userState.name);
                request.fail(ex);
            }
        };
        URI opUri = RestHelper.buildLocalUriSafe(this.getServer(),
                WellKnownPorts.MCP_USERS_WORKER_URI_PATH, userState.name);
        if (opUri == null) {
            request.fail(new URISyntaxException(WellKnownPorts.MCP_USERS_WORKER_URI_PATH,
                    "Could not build a URI for the MCP users worker from the well known path."));
            return;
        }
        // Updates go to the MCP as a PUT on the named user, with the whole user state as the body.
        RestOperation postToMcp = RestOperation.create().setUri(opUri).setMethod(RestMethod.PUT)
                .setBody(userState)
                .setCompletion(onMcpCompletion);
        this.sendRequest(postToMcp);
    }

    boolean isFromMcp(RestOperation request) {
      // Both conditions are required: the request must be in-process and its referer must end with
      // the MCP users path.
      return request.isInProcess() && request.getReferer() != null && request.getReferer()
                .endsWith(WellKnownPorts.MCP_USERS_WORKER_URI_PATH);
    }

    /**
     * Loads the stored item by name and copies only its encryptedPassword into the outgoing state
     * before completing; a failed load fails the client request.
     */
    private void getPasswordAndCompleteRequest(final UsersWorkerState user,
            final RestOperation request) {

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation loadRequest) {
                UsersWorkerState currentUser = loadRequest.getTypedBody(UsersWorkerState.class);
                user.encryptedPassword = currentUser.encryptedPassword;
                request.setBody(user);
                UsersWorker.this.completeRequest(request, false);
            }

            @Override
            public void failed(Exception exception, RestOperation loadRequest) {
                request.fail(exception);
            }
        };
        loadChildResourceState(user.name, completion);
    }

    /**
     * Clears the fields in place on the given object and returns it.
     */
    private UsersWorkerState hideSensitiveData(UsersWorkerState user) {
        // this method is used to hide the user's passwords
        // before the state is returned to the client
        user.encryptedPassword = null;
        user.password = null;
        user.oldPassword = null;
        return user;
    }

    @Override
    protected void completeOperation(RestOperation operation, Object body, RestWorkerState state,
            boolean saveState, boolean indexState, boolean completeOperation) {
        // Only a body whose runtime class is exactly UsersWorkerState is scrubbed; any other body,
        // including a subclass, passes through unchanged. Both branches run the UpdateStateAndSave
        // stage with the same flags.
        if (body.getClass().equals(UsersWorkerState.class)) {
            UsersWorkerState user = (UsersWorkerState) body;
            processCompleteOperationStage(operation, hideSensitiveData(user), state, saveState,
                    indexState, completeOperation, RestWorker.CompleteOperationStage.UpdateStateAndSave);
        } else {
            processCompleteOperationStage(operation, body, state, saveState, indexState,
                    completeOperation, RestWorker.CompleteOperationStage.UpdateStateAndSave);
        }
    }
}
