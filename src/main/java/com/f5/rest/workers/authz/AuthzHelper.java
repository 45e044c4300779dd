/*
 * Helpers for the authorization workers that talk to the local group resolver and roles worker
 * through asynchronous REST requests. Users, user groups and auth providers are each tracked under
 * one group name: the register and unregister methods pass an item's selfLink to RestHelper under
 * that name, the subscribe methods return a notification URI that the matching unsubscribe method
 * later needs, and the get methods query the resolver filtered on the group name.
 * runUserActionBasedOnRole fetches the Administrator role and picks one of two callbacks, and
 * makeAuthorizedRequest builds a request carrying a task's identities. Request results arrive
 * through RestRequestCompletion callbacks.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestHelperOData;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.AuthTokenItemState;
import com.f5.rest.workers.RestResolverGroupEntry;
import com.f5.rest.workers.RolesWorkerState;
import com.f5.rest.workers.UsersWorkerState;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AuthzHelper {
    /**
     * Group names built by RestHelper.makeKind from the state class; the same string is used to
     * register items, to filter resolver notifications and to query the resolver, so all three
     * uses must agree.
     */
    public static final String GROUP_RESOLVER_USERS = RestHelper.makeKind("shared/authz", UsersState.class);
    public static final String GROUP_RESOLVER_USER_GROUPS = RestHelper.makeKind("shared/authz", UserGroupsState.class);
    public static final String GROUP_RESOLVER_AUTH_PROVIDERS = "/mgmt/cm/system/authn/providers";

    private static final RestLogger LOGGER = new RestLogger(RestHelper.class, "");

    /**
     * Sends the registration and returns at once; the completion only logs, so a failed
     * registration is never reported back to the caller and shows up only as a warning. user.name
     * feeds the messages and user.selfLink is the registered link.
     */
    public static void registerUserWithGroupResolver(final UsersState user) {

        RestRequestCompletion registerCompletion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation grWorkerResponse) {
                LOGGER.fineFmt("Successfully registered user '%s' with the Group Resolver for the group '%s'",
                        user.name, GROUP_RESOLVER_USERS);
            }

            @Override
            public void failed(Exception ex, RestOperation grWorkerResponse) {
                LOGGER.warningFmt(
                        "Failed to register user '%s' with the Group Resolver for the group '%s' because: %s",
                        user.name, GROUP_RESOLVER_USERS, RestHelper.throwableStackToString(ex));
            }
        };
        RestHelper.registerWithGroupResolver(GROUP_RESOLVER_USERS, user.selfLink, true, registerCompletion);
    }

    /**
     * Inverse of registerUserWithGroupResolver for the same selfLink; as there, success or failure
     * is only logged.
     */
    public static void unregisterUserWithGroupResolver(final UsersState user) {

        RestRequestCompletion registerCompletion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation grWorkerResponse) {
                LOGGER.fineFmt("Successfully unregistered user '%s' with the Group Resolver for the group '%s'",
                        user.name, GROUP_RESOLVER_USERS);
            }

            @Override
            public void failed(Exception ex, RestOperation grWorkerResponse) {
                LOGGER.warningFmt(
                        "Failed to unregister user '%s' with the Group Resolver for the group '%s' because: %s",
                        user.name, GROUP_RESOLVER_USERS, RestHelper.throwableStackToString(ex));
            }
        };
        RestHelper.unregisterWithGroupResolver(GROUP_RESOLVER_USERS, user.selfLink, registerCompletion);
    }

    /**
     * Same pattern for user groups, registering group.selfLink under GROUP_RESOLVER_USER_GROUPS
     * with the same true argument; results are only logged.
     */
    public static void registerUserGroupWithGroupResolver(final UserGroupsState group) {

        RestRequestCompletion registerCompletion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation grWorkerResponse) {
                LOGGER.fineFmt("Successfully registered user '%s' with the Group Resolver for the group '%s'",
                        group.name, GROUP_RESOLVER_USER_GROUPS);
            }

            @Override
            public void failed(Exception ex, RestOperation grWorkerResponse) {
                LOGGER.warningFmt(
                        "Failed to register user '%s' with the Group Resolver for the group '%s' because: %s",
                        group.name, GROUP_RESOLVER_USER_GROUPS, RestHelper.throwableStackToString(ex));
            }
        };
        RestHelper.registerWithGroupResolver(GROUP_RESOLVER_USER_GROUPS, group.selfLink, true, registerCompletion);
    }

    /**
     * Removes group.selfLink from GROUP_RESOLVER_USER_GROUPS; the outcome is only logged.
     */
    public static void unregisterUserGroupWithGroupResolver(final UserGroupsState group) {

        RestRequestCompletion registerCompletion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation grWorkerResponse) {
                LOGGER.fineFmt("Successfully unregistered user '%s' with the Group Resolver for the group '%s'",
                        group.name, GROUP_RESOLVER_USER_GROUPS);
            }

            @Override
            public void failed(Exception ex, RestOperation grWorkerResponse) {
                LOGGER.warningFmt(
                        "Failed to unregister user '%s' with the Group Resolver for the group '%s' because: %s",
                        group.name, GROUP_RESOLVER_USER_GROUPS, RestHelper.throwableStackToString(ex));
            }
        };
        RestHelper.unregisterWithGroupResolver(GROUP_RESOLVER_USER_GROUPS, group.selfLink, registerCompletion);
    }

    /*
     * Subscribes to the shared/resolver/groups so that we can get updates on any changes with the group resolver 
     * worker state for group name. Only notify the caller if the notified resolver group is for the same group name. 
     */
    private static URI subscribeToGroupResolverByGroupName(final String groupName, RestServer server,
            RestRequestCompletion subscribeCompletion, final RestRequestCompletion completion) throws Exception {
        // Entries with a null groupName are skipped before equals is called, and entries for other
        // groups are dropped silently; a matching entry is handed to the caller's completion as
        // the whole operation, not the parsed entry.
        RestRequestCompletion notificationCompletion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                RestResolverGroupEntry entry = operation.getTypedBody(RestResolverGroupEntry.class);
                if (entry.groupName != null && entry.groupName.equals(groupName)) {
                    completion.completed(operation);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // A notification failure is logged at severe level and not passed to the caller's
                // completion, so callers learn only of matching successes.
                LOGGER.severeFmt("%s", ex.getMessage());
            }
        };

        // subscribeCompletion reports on the subscription request itself, while
        // notificationCompletion above handles each later notification.
        RestOperation subscribeRequest = RestOperation.create()
                .setUri(RestHelper.buildLocalUri(server, "shared/resolver/groups"))
                .setCompletion(subscribeCompletion);

        // The returned URI identifies this subscription; keep it, since the unsubscribe methods
        // need it to remove the subscription.
        return RestRequestSender.sendPostForSubscription(subscribeRequest, server, notificationCompletion);
    }

    /**
     * Subscribes to group resolver notifications for the Users AuthzGroup only.
     */
    public static URI subscribeToUsers(RestServer server, RestRequestCompletion subscribeCompletion,
            RestRequestCompletion notificationCompletion) throws Exception {

        return AuthzHelper.subscribeToGroupResolverByGroupName(GROUP_RESOLVER_USERS, server, subscribeCompletion,
                notificationCompletion);
    }

    /**
     * Subscribes to group resolver notifications for the User Groups AuthzGroup only.
     */
    public static URI subscribeToUserGroups(RestServer server, RestRequestCompletion subscribeCompletion,
            RestRequestCompletion notificationCompletion) throws Exception {

        return AuthzHelper.subscribeToGroupResolverByGroupName(GROUP_RESOLVER_USER_GROUPS, server, subscribeCompletion,
                notificationCompletion);
    }

    /**
     * Unsubscribes to the shared/resolver/groups path using the notificationUri.
     *
     * This method is the inverse of subscribeToUsers().
     */
    public static void unsubscribeToUsers(RestServer server, URI notificationUri,
            RestRequestCompletion unsubscribeCompletion) throws URISyntaxException {

        // The request targets the same resolver path for every group, so this body matches
        // unsubscribeToUserGroups and unsubscribeToAuthProviders and only the notificationUri
        // argument tells the subscriptions apart.
        RestOperation subscribeRequest = RestOperation.create()
                .setUri(RestHelper.buildLocalUri(server, "shared/resolver/groups"))
                .setCompletion(unsubscribeCompletion);

        RestRequestSender.sendDeleteForSubscription(subscribeRequest, server, notificationUri);
    }

    /**
     * Unsubscribes to the shared/resolver/groups path using the notificationUri.
     *
     * This method is the inverse of subscribeToUserGroups().
     */
    public static void unsubscribeToUserGroups(RestServer server, URI notificationUri,
            RestRequestCompletion unsubscribeCompletion) throws URISyntaxException {

        RestOperation subscribeRequest = RestOperation.create()
                .setUri(RestHelper.buildLocalUri(server, "shared/resolver/groups"))
                .setCompletion(unsubscribeCompletion);

        RestRequestSender.sendDeleteForSubscription(subscribeRequest, server, notificationUri);
    }

    /**
     * Builds a GET on the resolver with a $filter made from the field groupName, the operator eq
     * and the given name, asking for entries of that one group; the response goes unparsed to the
     * caller's completion. The Safe URI builders keep this method free of checked exceptions,
     * unlike the subscribe methods.
     */
    private static void getGroupResolverGroup(String groupName, RestServer server, RestRequestCompletion completion) {
        URI uri = RestHelper.buildLocalUriSafe(server, "shared/resolver/groups");
        String filter = RestHelperOData.buildFilterExpression("groupName", "eq", groupName);

        uri = RestHelper.buildUriWithQuerySafe(uri, "$filter", filter);

        RestOperation get = RestOperation.create().setUri(uri).setCompletion(completion);

        RestRequestSender.sendGet(get);
    }

    /**
     * Gets all user groups from the groups resolver worker.
     */
    public static void getAllUserGroups(RestServer server, RestRequestCompletion completion) {

        getGroupResolverGroup(GROUP_RESOLVER_USER_GROUPS, server, completion);
    }

    /**
     * Gets all users from the groups resolver worker.
     */
    public static void getAllUsers(RestServer server, RestRequestCompletion completion) {

        getGroupResolverGroup(GROUP_RESOLVER_USERS, server, completion);
    }

    /**
     * Converts by writing the worker state to JSON and reading that text back as UsersState, so
     * fields carry over by JSON name rather than through a shared type.
     */
    public static UsersState userWorkerStateToUsersState(UsersWorkerState user) {
        return RestOperation.fromJson(RestOperation.toJson(user), UsersState.class);
    }

    /**
     * Run different actions based on whether the user belongs to Administrator
     * role, or it doesn't.
     *
     * The user is identified by one or more identities: each represented by a
     * RestReference.
     *
     * Note that this method synchronously executes the passed in actions based on
     * the role check. The actions need to take care of asynchronicity themselves.
     *
     * @param identityReferences List of identity references, typically received from the task item.
     * @param onAdminRole Action to run if one of the identities goes with the administrator role.
     * @param onNonAdminRole Action to run if none of the identities is associated with the administrator role.
     */
    public static void runUserActionBasedOnRole(RestServer server, List<RestReference> identityReferences, final Runnable onAdminRole, final Runnable onNonAdminRole) {
        // The references go into a HashSet so each admin reference is checked in constant time;
        // this relies on RestReference equality, and a null list makes the HashSet constructor
        // throw before any request is sent.
        final HashSet<RestReference> identityLookup = new HashSet<RestReference>(identityReferences);
        // The Administrator role is read from the roles worker by name; the name is hard-coded
        // here and in the failure message.
        final URI uri = RestHelper.buildLocalUriSafe(server, WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, "Administrator");

        RestRequestCompletion completion = new RestRequestCompletion() {

            // Null actions are allowed and simply skipped, so a caller may pass only the branch it
            // cares about.
            private void runAction(Runnable action) {
                if (action != null) {
                    action.run();
                }
            }

            @Override
            public void completed(RestOperation operation) {
                RolesWorkerState adminRole = operation.getTypedBody(RolesWorkerState.class);

                // If the admin role doesn't have any users, then we
                // know automatically that the user performing this
                // operation isn't an administrator.
                if (adminRole.userReferences == null) {
                    runAction(onNonAdminRole);
                    return;
                }

                // An empty but non-null list also ends in onNonAdminRole. Example: identities {u1,
                // g1} and admin userReferences [u9, g1] match on g1, so onAdminRole runs once and
                // the loop stops; at most one action ever runs.
                for (RestReference ref : adminRole.userReferences) {
                    if (identityLookup.contains(ref)) {
                        runAction(onAdminRole);
                        return;
                    }
                }
                runAction(onNonAdminRole);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // On failure neither action runs, so a caller waiting on either callback gets no
                // answer; the error is only logged.
                LOGGER.severeFmt("Failed to retrieve %s role: %s",
                        "Administrator", RestHelper.throwableStackToString(ex));
            }

        };

        RestOperation op = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion);

        // Returns as soon as the GET is sent; the chosen action runs inside the completion.
        RestRequestSender.sendGet(op);
    }

    /**
     * make a RestOperation that will be able to execute as an authorized user
     * as specified by the given TaskItemState. "authorized" in this context also
     * implies "authenticated"
     */
    public static RestOperation makeAuthorizedRequest(TaskItemState taskItem) {
        RestOperation request = RestOperation.create();
        // With neither a user nor identities, the request is returned with no auth token state
        // attached.
        if (taskItem.userReference != null || taskItem.identityReferences != null) {
            AuthTokenItemState tokenState = new AuthTokenItemState();
            tokenState.user = taskItem.userReference;
            // If only userReference is set, groupReferences is not assigned here and keeps
            // whatever AuthTokenItemState starts with.
            if (taskItem.identityReferences != null) {
                // The list is copied so removing the user below leaves the task item's
                // identityReferences unchanged. Example: user u1 with identities [u1, g1, g2]
                // gives groupReferences [g1, g2]; List.remove drops only the first equal element,
                // and a null userReference removes the first null entry if there is one.
                List<RestReference> groupReferences = new ArrayList<RestReference>(taskItem.identityReferences);
                groupReferences.remove(taskItem.userReference);
                tokenState.groupReferences = groupReferences;
            }

            request.setXF5AuthTokenState(tokenState);
        }

        return request;
    }

    /**
     * Subscribes to group resolver notifications for the auth providers group only.
     */
    public static URI subscribeToAuthProviderGroup(RestServer server,
            RestRequestCompletion subscribeCompletion, RestRequestCompletion notificationCompletion)
                    throws Exception {

        // Same filtered subscription as for users, with the fixed auth providers path as the group
        // name; keep the returned URI for unsubscribeToAuthProviders.
        return AuthzHelper.subscribeToGroupResolverByGroupName(GROUP_RESOLVER_AUTH_PROVIDERS, server, subscribeCompletion,
                notificationCompletion);
    }

    /**
     * Builds the same delete request as the other unsubscribe methods; notificationUri must be the
     * one returned by subscribeToAuthProviderGroup.
     */
    public static void unsubscribeToAuthProviders(RestServer server, URI notificationUri,
            RestRequestCompletion unsubscribeCompletion) throws URISyntaxException {

        RestOperation subscribeRequest = RestOperation.create()
                .setUri(RestHelper.buildLocalUri(server, "shared/resolver/groups"))
                .setCompletion(unsubscribeCompletion);

        RestRequestSender.sendDeleteForSubscription(subscribeRequest, server, notificationUri);
    }

    public static void getAllAuthProviders(RestServer server, RestRequestCompletion completion) {
        // The completion receives the raw resolver response for the auth providers path.
        getGroupResolverGroup(GROUP_RESOLVER_AUTH_PROVIDERS, server, completion);
    }

}
