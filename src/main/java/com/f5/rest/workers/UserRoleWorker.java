/*
 * Keeps one default role per user in step with the users worker. On start it subscribes to user
 * notifications and finds or creates the resource group named by DEFAULT_USER_RESOURCES, caching a
 * reference to it. Each POST or DELETE notification lists user references. For each one, a role
 * name is derived from the user's link path, and the role is created through the roles collection
 * or deleted by its child URI. Roles created this way carry the cached group reference, which is
 * filled in asynchronously by the start-time lookup. On shutdown the worker cancels the
 * subscription if one was made.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestOperation.RestMethod;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.authz.AuthzHelper;

import java.net.URI;
import java.nio.file.InvalidPathException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class UserRoleWorker extends RestWorker {

    public static final String WORKER_URI_PATH = "shared/user-role";

    public static final HashSet<RestMethod> DEFAULT_FINE_GRAINED_PERMISSION_METHODS = new HashSet<RestMethod>(
            Arrays.asList(RestMethod.PATCH, RestMethod.GET,
                          RestMethod.DELETE, RestMethod.PUT));

    // Not meant to be creatable by any user or group.
    private static final String DEFAULT_USER_ROLE_DISPLAY_NAME = "Default user role (infrastructure only)";
    // Things created as part of these roles need to be created in this resource group
    public static String DEFAULT_USER_RESOURCES = "Default User Resources";

    /**
     * Used only as a start dependency, so this worker waits for the users worker.
     */
    private URI usersWorkerUri;
    /**
     * Collection URI of the roles worker; POST notifications send new default roles here, while
     * DELETE goes to the role's own child URI instead.
     */
    private URI rolesWorkerUri;
    /**
     * Set from the users subscription; a non-null value tells onShutdown there is a subscription
     * to cancel.
     */
    private URI usersWorkerSubscriptionUri;
    /**
     * Self link of the default resource group, set from a completion callback of
     * createDefaultResourceGroupIfNotExist and added to every default role this worker creates.
     */
    private RestReference defaultResourceGroupReference;

    @Override
    public void onStart(RestServer server) throws Exception {
        // Default roles are stored by the roles worker, so this worker's own state is neither
        // replicated nor indexed.
        super.setSynchronized(true);
        super.setReplicated(false);
        super.setIndexed(false);

        usersWorkerUri = super.makeLocalUri(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH);
        rolesWorkerUri = super.makeLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH);

        // Depend on the users, roles and resource groups workers to finish starting
        super.completeStart(null, usersWorkerUri, rolesWorkerUri,
                super.buildLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH));
    }

    /**
     * Runs once the users, roles and resource groups workers named in onStart have started. It
     * subscribes first, then starts the group lookup, then lets the base class finish start.
     */
    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availEx) throws Exception {
        // completion handler for users worker subscriptions
        RestRequestCompletion notifyCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                onUserNotification(request);
            }

            // A failed notification is only logged; no role is created or removed for it.
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Bad notification from Users Worker: %s", exception);
            }
        };
        // The returned URI is kept so onShutdown can cancel this subscription.
        usersWorkerSubscriptionUri = AuthzHelper.subscribeToUsers(getServer(), null, notifyCompletion);

        // Returns as soon as the GET is sent, so start may finish before
        // defaultResourceGroupReference is set.
        createDefaultResourceGroupIfNotExist();

        super.onStartCompleted(state, stateLoadEx, availEx);
    }

    @Override
    public void onShutdown() {
        // Cancel our subscription to the Users Worker first
        if (usersWorkerSubscriptionUri != null) {
            RestOperation request = RestOperation.create().setUri(super.makeLocalUri(WellKnownPorts.GROUP_RESOLVER_WORKER_URI_PATH));
            try {
                super.sendDeleteForSubscription(request, usersWorkerSubscriptionUri);
            } catch (Exception exception) {
                getLogger().warningFmt("Failed to un-subscribe from %s: %s",
                        request.getUri(), exception);
            }
        }
        super.onShutdown();
    }

    /**
     * Derives the default role name from the user link's path. It strips a leading slash, then a
     * leading "mgmt", then the slash that followed it, and turns the remaining slashes into
     * hyphens. For example, "/mgmt/shared/authz/users/admin" becomes "shared-authz-users-admin".
     * Throws IllegalArgumentException for a null reference or link.
     */
    public static String defaultRoleNameForUser(RestReference userReference) throws Exception {
        if ((userReference == null) || (userReference.link == null)) {
            throw new IllegalArgumentException("Invalid user reference");
        }

        // The path does not return protocol scheme or authority. It does include "/mgmt" which
        // we don't want. So we strip that off too.
        String path = userReference.link.getPath();
        // java.net.URI.getPath returns null for opaque URIs, which are rejected here rather than
        // producing a name.
        if (path == null) {
            throw new InvalidPathException("Invalid user reference path",
                    String.format("Null path in URI '%s'", userReference.link.toString()));
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("mgmt")) {
            path = path.substring("mgmt".length());
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // A path without "mgmt" keeps all its segments: "/shared/x" gives "shared-x".
        return path.replace("/", "-");
    }

    /**
     * Acts only on POST and DELETE notifications; any other method returns without work. The
     * body's references drive both the count of expected results and the loop. One shared
     * completion logs once every role request has succeeded, and fails the notification when a
     * role request fails.
     */
    private void onUserNotification(RestOperation request) {
        RestMethod method = request.getMethod();
        if (!method.equals(RestMethod.POST) && !method.equals(RestMethod.DELETE)) {
            return;
        }

        final RestResolverGroupEntry notification = request.getTypedBody(RestResolverGroupEntry.class);
        final RestOperation finalRequest = request;
        // Expects exactly one result per listed user reference.
        final RestRequestMultiCompletion completion = new RestRequestMultiCompletion(notification.references.size()) {
            @Override
            public void completedAll() {
                getLogger().finestFmt(String.format(
                        "Successfully [%s] toggled default role for user(s) %s", method.name(),
                        notification.references));
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                finalRequest.fail(new IllegalStateException(String.format(
                        "Failed to [%s] toggle default role for user(s) %s: %s", method.name(),
                        notification.references, RestHelper.throwableStackToString(ex))));
            }
        };

        // A throw here comes from building a request, for example defaultRoleNameForUser rejecting
        // a reference. It stops the loop and fails the notification, while requests already sent
        // still report to the shared completion.
        try {
            for (RestReference userReference : notification.references) {
                toggleDefaultUserRoleEntry(method, userReference, completion);
            }
        } catch (Exception ex) {
            request.fail(
                    new IllegalStateException(String.format(
                            "Failed to [%s] toggle default role for user(s) %s: %s", method
                                    .name(),
                            notification.references, RestHelper.throwableStackToString(ex))));
        }
    }

    /**
     * Sends one request for one user to the roles worker, using the notification's own method. The
     * role name depends only on the user link, so a later DELETE for the same user reaches the
     * child URI of the role that POST created.
     */
    private void toggleDefaultUserRoleEntry(RestMethod method, RestReference userReference,
            RestRequestCompletion completion) throws Exception {
        String defaultRoleName = defaultRoleNameForUser(userReference);
        final URI uri = method.equals(RestMethod.DELETE) ?
                super.buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, defaultRoleName) :
                rolesWorkerUri;
        RestOperation op = RestOperation.create()
                .setCompletion(completion)
                .setMethod(method)
                .setUri(uri);

        // Only POST carries a body. It is a role that names just this user, is marked
        // isInfrastructureUseOnly and is bound to the default resource group.
        if (method.equals(RestMethod.POST)) {
            RolesWorkerState defaultRole = new RolesWorkerState();
            defaultRole.name = defaultRoleName;
            defaultRole.displayName = DEFAULT_USER_ROLE_DISPLAY_NAME;
            defaultRole.userReferences = new HashSet<>();
            defaultRole.userReferences.add(userReference);
            defaultRole.properties = new HashMap<>();
            defaultRole.resourceGroupReferences = new HashSet<RestReference>();
            // Reads the reference cached by the start-time resource group lookup.
            defaultRole.resourceGroupReferences.add(defaultResourceGroupReference);
            defaultRole.properties.put("isInfrastructureUseOnly",
                    Boolean.TRUE);

            op.setBody(defaultRole);
        }
        RestRequestSender.sendRequest(op);
    }

    /**
     * GETs the resource group collection and looks for an item named DEFAULT_USER_RESOURCES. If
     * one is found, its selfLink becomes the cached reference. Otherwise an empty group with that
     * name is POSTed and the selfLink from the reply is cached. Failures of either step are only
     * logged, leaving the reference as it was.
     */
    private void createDefaultResourceGroupIfNotExist() {
        RestOperation getResourceGroupCollection = RestOperation.create()
                .setUri(makeLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH))
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().fine("Failed to retrieve resource groups");
                    }

                    @Override
                    public void completed(RestOperation operation) {
                        RoleResourceGroupCollection roleResourceGroupCollection = operation
                                .getTypedBody(RoleResourceGroupCollection.class);
                        // A null items list is handled like an empty one and leads straight to
                        // creating the group.
                        if (roleResourceGroupCollection.items != null) {
                            for (RoleResourceGroupState roleResourceGroupState : roleResourceGroupCollection.items) {
                                // If the default user resource group exists we can dereference that
                                // and return.
                                if (DEFAULT_USER_RESOURCES.equals(roleResourceGroupState.name)) {
                                    // Stops at the first item whose name matches and skips
                                    // creation.
                                    defaultResourceGroupReference = new RestReference(
                                            roleResourceGroupState.selfLink);
                                    return;
                                }
                            }
                        }
                        RoleResourceGroupState defaultUserResourceGroup = new RoleResourceGroupState();
                        defaultUserResourceGroup.name = DEFAULT_USER_RESOURCES;
                        defaultUserResourceGroup.resources = new HashSet<>();

                        RestOperation postResourceGroupCollection =
                                RestOperation.create()
                                        .setUri(
                                                makeLocalUri(
                                                        WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH))
                                        .setBody(defaultUserResourceGroup)
                                        .setCompletion(new RestRequestCompletion() {
                                            @Override
                                            public void failed(Exception ex, RestOperation operation) {
                                                getLogger().severeFmt(
                                                        "Failed to create resource groups: %s",
                                                        RestHelper.throwableStackToString(ex));
                                            }

                                            @Override
                                            public void completed(RestOperation operation) {
                                                RoleResourceGroupState roleResourceGroupState = operation
                                                        .getTypedBody(RoleResourceGroupState.class);
                                                defaultResourceGroupReference = new RestReference(
                                                        roleResourceGroupState.selfLink);
                                                getLogger().fine(
                                                        "Successfully created resource groups.");

                                            }
                                        });
                        // Sent from inside the GET completion, so creation happens only after the
                        // lookup found no matching group.
                        sendPost(postResourceGroupCollection);
                    }

                });
        sendGet(getResourceGroupCollection);
    }
}
