/*
 * Stores local user groups where members may be sent as userReferences but are kept as a set of
 * userNames. POST, PUT and PATCH first resolve each reference with a GET and swap the list for the
 * names. At start the full collection is loaded, each group is registered with the group resolver,
 * stored groups still carrying references are converted and written back, and then user
 * notifications are subscribed to. A user DELETE notification removes that user's name from every
 * group, retrying failed writes on a timer. Post and delete completions register or unregister the
 * group with the resolver, and the subscription URI is kept for unsubscribing at shutdown.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.RestResolverGroupEntry;
import com.f5.rest.workers.UsersWorkerState;

import java.net.URI;
import java.util.HashSet;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;

public class LocalUserGroupsWorker extends RestCollectionWorker<LocalUserGroupsState, LocalUserGroupsCollectionState> {
    /**
     * Also used to GET the whole collection when a deleted user must be removed from every group.
     */
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(WellKnownPorts.AUTHN_PROVIDER_PATH, "local", "groups");

    /**
     * Stays null until onStartCompleted subscribes; onShutdown skips unsubscribing while it is
     * null.
     */
    private URI usersSubscriptionUri = null;

    public LocalUserGroupsWorker() {
        super(LocalUserGroupsState.class, LocalUserGroupsCollectionState.class);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // The full state is needed because onStartCompleted walks every stored item.
        setFullStateRequiredOnStart(true);
        completeStart(this.collectionClass, getConfigIndexUri(), getStorageUri(),
                RestHelper.buildLocalUriSafe(server, WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH));
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        LocalUserGroupsCollectionState collectionState = (LocalUserGroupsCollectionState) state;
        // Groups are registered before super.onStartCompleted, and conversion and subscription
        // follow it.
        for (LocalUserGroupsState group : collectionState.items) {
            AuthzHelper.registerUserGroupWithGroupResolver(group);
        }
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
        updateGroupsApi(collectionState);

        RestRequestCompletion notificationCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // Only DELETE notifications act; each user reference in the body is removed from
                // all groups.
                if (operation.getMethod().equals(RestOperation.RestMethod.DELETE)) {
                    RestResolverGroupEntry entry = operation.getTypedBody(RestResolverGroupEntry.class);
                    for (RestReference ref : entry.references) {
                        removeUserFromGroups(ref);
                    }
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt("%s", ex.getMessage());
            }
        };
        this.usersSubscriptionUri = AuthzHelper.subscribeToUsers(getServer(), null, notificationCompletion);
    }

    /**
     * Only groups still holding userReferences are converted and written back with putGroup; a
     * failed conversion is logged and the other groups go on.
     */
    private void updateGroupsApi(LocalUserGroupsCollectionState collectionState) throws Exception {
        for (LocalUserGroupsState group : collectionState.items) {
            CompletionHandler<LocalUserGroupsState> completion = new CompletionHandler<LocalUserGroupsState>() {
                @Override
                public void failed(Exception ex, LocalUserGroupsState updatedGroup) {
                    getLogger().warningFmt("Failed to convert %s: %s", updatedGroup.selfLink, RestHelper.throwableStackToString(ex));
                }

                @Override
                public void completed(LocalUserGroupsState updatedGroup) {
                    getLogger().fineFmt("Successfully converted %s", updatedGroup.selfLink);
                    putGroup(updatedGroup);
                }
            };
            if (group.userReferences != null) {
                convertRefsToNames(group, completion);
            }
        }
    }

    private void putGroup(LocalUserGroupsState group) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                LocalUserGroupsState groupState = operation.getTypedBody(LocalUserGroupsState.class);
                getLogger().finestFmt("Successfully updated %s", groupState.selfLink);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                LocalUserGroupsState groupState = operation.getTypedBody(LocalUserGroupsState.class);
                getLogger().warningFmt("Failed to update %s: %s", groupState.selfLink, RestHelper.throwableStackToString(ex));
            }
        };
        group.generation = 0L;
        RestOperation op = RestOperation.create().setUri(makeLocalUri(group.selfLink)).setBody(group).setCompletion(completion);
        sendPut(op);
    }

    @Override
    public void onShutdown() {
        // A failed unsubscribe is logged as a warning and does not stop the base shutdown.
        if (this.usersSubscriptionUri != null) {
            Exception ex = null;
            try {
                AuthzHelper.unsubscribeToUsers(getServer(), this.usersSubscriptionUri, null);
            } catch (Exception e) {
                ex = e;
            }
            if (ex != null) {
                String msg = String.format("Unable to unsubscribe from users: %s", RestHelper.throwableStackToString(ex));
                getLogger().warningFmt(msg);
            }
        }
        super.onShutdown();
    }

    @Override
    public void onPost(RestOperation request) {
        LocalUserGroupsState group = request.getTypedBody(LocalUserGroupsState.class);
        CompletionHandler<LocalUserGroupsState> completion = new CompletionHandler<LocalUserGroupsState>() {
            @Override
            public void completed(LocalUserGroupsState groupState) {
                request.setBody(groupState);
                completePost(request);
            }

            @Override
            public void failed(Exception ex, LocalUserGroupsState groupState) {
                request.fail(ex);
            }
        };
        // Conversion runs before completePost, so a failed user lookup fails the POST and nothing
        // is stored.
        convertRefsToNames(group, completion);
    }

    @Override
    public void onPostCompleted(RestOperation request) {
        UserGroupsState group = request.getTypedBody(UserGroupsState.class);
        // Resolver registration happens only after the post has completed in the base worker.
        AuthzHelper.registerUserGroupWithGroupResolver(group);
        request.complete();
    }

    @Override
    public void onDelete(RestOperation request) {
        completeDelete(request);
    }

    @Override
    public void onDeleteCompleted(RestOperation request) {
        UserGroupsState group = request.getTypedBody(UserGroupsState.class);
        AuthzHelper.unregisterUserGroupWithGroupResolver(group);
        request.complete();
    }

    @Override
    public void onPatch(RestOperation request) {
        // Conversion runs on the patch body (clientState); when it yields userNames, both fields
        // are copied onto the merged state. For example, a patch with one user reference ends with
        // userReferences null and userNames holding that user's name.
        final RestCollectionMergeResult<LocalUserGroupsState> mergeResult = getMergeResultFromRequest(request);

        CompletionHandler<LocalUserGroupsState> completion = new CompletionHandler<LocalUserGroupsState>() {
            @Override
            public void completed(LocalUserGroupsState groupState) {
                if (groupState.userNames != null) {
                    mergeResult.mergedState.userReferences = groupState.userReferences;
                    mergeResult.mergedState.userNames = groupState.userNames;
                }
                request.setBody(mergeResult);
                LocalUserGroupsWorker.super.onPatch(request);
            }

            @Override
            public void failed(Exception ex, LocalUserGroupsState groupState) {
                request.fail(ex);
            }
        };
        convertRefsToNames(mergeResult.clientState, completion);
    }

    @Override
    public void onPut(RestOperation request) {
        // Same order as POST: the body is converted before the base PUT stores it.
        LocalUserGroupsState group = request.getTypedBody(LocalUserGroupsState.class);
        CompletionHandler<LocalUserGroupsState> completion = new CompletionHandler<LocalUserGroupsState>() {
            @Override
            public void completed(LocalUserGroupsState groupState) {
                request.setBody(groupState);
                LocalUserGroupsWorker.super.onPut(request);
            }

            @Override
            public void failed(Exception ex, LocalUserGroupsState groupState) {
                request.fail(ex);
            }
        };
        convertRefsToNames(group, completion);
    }

    /**
     * Four cases: no references passes the group through unchanged; references plus names fail; an
     * empty reference list becomes null references and an empty name set; otherwise each reference
     * is fetched and the names replace it. For example, two references to users a and b give two
     * GETs and names {a, b}, and duplicate references collapse to one name.
     */
    private void convertRefsToNames(final LocalUserGroupsState group, final CompletionHandler<LocalUserGroupsState> completion) {
        if (group.userReferences == null) {
            completion.completed(group);
        } else if (group.userReferences != null && group.userNames != null) {
            completion.failed(new IllegalStateException("Cannot specify both userReferences and userNames."), group);
        } else if (group.userReferences.isEmpty()) {
            group.userReferences = null;
            group.userNames = new HashSet<String>();
            completion.completed(group);
        } else {
            // A concurrent set, because each GET response adds its name from its own completion.
            group.userNames = new ConcurrentSkipListSet<String>();

            // The count equals the number of references, so completedAll runs once every GET has
            // answered or failed.
            final RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(group.userReferences.size()) {

                @Override
                public void completed(RestOperation operation) {
                    UsersWorkerState user = operation.getTypedBody(UsersWorkerState.class);
                    group.userNames.add(user.name);
                    super.completed(operation);
                }

                @Override
                protected void completedAll() {
                    // On any failure the first error is reported and userReferences is left in
                    // place, though userNames may already hold some names.
                    if (getFailureCount() > 0) {
                        completion.failed(getFirstFailure(), group);
                        return;
                    }
                    group.userReferences = null;
                    completion.completed(group);
                }
            };
            for (final RestReference userRef : group.userReferences) {
                RestOperation op = RestOperation.create().setUri(makeLocalUri(userRef.link)).setCompletion(multiCompletion);
                sendGet(op);
            }
        }
    }

    private void removeUserFromGroups(final RestReference userReference) {
        RestRequestCompletion getCollectionCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warning(RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                LocalUserGroupsCollectionState collection = operation.getTypedBody(LocalUserGroupsCollectionState.class);
                for (LocalUserGroupsState group : collection.items) {
                    // Each group starts with 10 retries for its write.
                    updateGroup(group, userReference, 10);
                }
            }
        };
        RestOperation get = RestOperation.create().setUri(makeLocalUri(WORKER_URI_PATH)).setCompletion(getCollectionCompletion);
        sendGet(get);
    }

    /**
     * A retry re-reads the group first, so the next attempt removes the name from the currently
     * stored state.
     */
    private void removeUserFromGroup(final RestReference userReference, final URI groupUri, final int retries) {
        RestRequestCompletion getCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().fineFmt("Failed to remove %s from group %s: %s", userReference.link.toString(), groupUri.toString(), ex);
            }

            @Override
            public void completed(RestOperation operation) {
                LocalUserGroupsState group = operation.getTypedBody(LocalUserGroupsState.class);
                updateGroup(group, userReference, retries);
            }
        };
        RestOperation get = RestOperation.create().setUri(makeLocalUri(groupUri)).setCompletion(getCompletion);
        sendGet(get);
    }

    private void updateGroup(final LocalUserGroupsState group, final RestReference userReference, final int retries) {
        // The name is the link's last segment, for example ".../users/u1" gives "u1".
        String userName = RestHelper.getLastPathSegment(userReference.link);

        // Only local users are removed from the group's user names
        if (userReference.link.getPath().contains(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH) && (group.userNames != null) && group.userNames.remove(userName)) {
            RestRequestCompletion putCompletion = new RestRequestCompletion() {

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    if (retries > 0) {
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                removeUserFromGroup(userReference, group.selfLink, retries - 1);
                            }
                        };
                        // The value passed to scheduleTask, (10 - retries)*10, goes from 0 after
                        // the first failed write up to 90 when one retry is left; at zero retries
                        // only a warning is logged.
                        scheduleTask(task, true, (10 - retries)*10, 0, 1);
                    } else {
                        getLogger().warningFmt("Failed to remove %s from group %s: %s",
                                userReference.link.toString(), group.name, ex);
                    }
                }

                @Override
                public void completed(RestOperation operation) {
                    getLogger().fineFmt("Successfully removed %s from group %s", userReference.link.toString(), group.name);
                }
            };
            RestOperation put = RestOperation.create().setUri(makeLocalUri(group.selfLink)).setBody(group).setCompletion(putCompletion);
            sendPut(put);
        }
    }
}
