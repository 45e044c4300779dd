/*
 * Keeps role definitions in a REST collection and mirrors them into in-memory indexes that answer
 * authorization questions: which roles a user or group reference holds, which resources each role
 * allows, and which roles point at each resource group. Stored roles are loaded into those indexes
 * at start. Every completed POST, PUT or PATCH re-indexes the changed role through addRole, while
 * deletes strip the role from the reverse indexes. evaluatePermission, the visibility checks and
 * the collection GET filtering read the indexes, and verifyResourceIsPermitted matches a path and
 * verb against a role's sorted resource set. Notifications about deleted users, user groups and
 * resource groups drive asynchronous GET-then-PUT edits of the stored roles, and resource group
 * changes trigger rebuilds of the cached resource sets.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.authn.AuthnWorker;
import com.f5.rest.workers.authz.AuthzHelper;
import com.f5.rest.workers.authz.EffectivePermissionsWorker;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages roles and the associations between roles and the resources
 * or urls that are required for a user/process to be able to use a given
 * role.
 */
public class RolesWorker extends RestCollectionWorker<RolesWorkerState, RolesCollectionState> {

    /**
     * Public, normalized path of the roles collection. Request paths are compared to it with
     * startsWith or after extending it by a role id, so it is kept in that same public, normalized
     * form.
     */
    private static final String EXTERNAL_ROLES_WORKER_URI_PATH = RestHelper.normalizeUriPath(WellKnownPorts
            .makePublicUriPath(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH));

    /**
     * Public path of the resource groups collection; any GET whose path starts with it passes
     * evaluatePermission without a role check.
     */
    private static final String EXTERNAL_RESOURCE_GROUPS_WORKER_URI_PATH = RestHelper
            .normalizeUriPath(WellKnownPorts
                    .makePublicUriPath(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH));

    /**
     * Login path prefix; a POST to any path starting with it skips the role checks in
     * evaluatePermission.
     */
    private static final String EXTERNAL_LOGIN_WORKER_PATH = RestHelper.normalizeUriPath(WellKnownPorts
            .makePublicUriPath(AuthnWorker.WORKER_URI_PATH));
    /**
     * Effective permissions path; only a POST to exactly this path skips the role checks, unlike
     * the login prefix match.
     */
    private static final String EXTERNAL_EFFECTIVE_PERMISSIONS_WORKER_PATH = RestHelper
            .normalizeUriPath(WellKnownPorts
                    .makePublicUriPath(WellKnownPorts.AUTHZ_EFFECTIVE_PERMISSIONS_WORKER_URI_PATH));

    /**
     * The name of the out of box role for the super user who can perform any operation
     */
    public static final String ADMIN_ROLE = "Administrator";

    /**
     * Lazily filled table of wildcard masks, starting from "/" with each entry extending the
     * previous one by a "*" segment through buildUriPath; verifyResourceIsPermitted uses it to
     * pick where to start scanning a role's sorted resources.
     */
    private static final ArrayList<String> WILDCARD_RESOURCE_MASKS = new ArrayList<String>();

    /**
     * Effective resources of each role by name: the role's own resources plus those of every
     * referenced resource group. buildResourcesList rebuilds an entry whenever the role or one of
     * its groups changes, and the set is sorted so verifyResourceIsPermitted can use tailSet.
     */
    private final HashMap<String, TreeSet<RoleResource>> roleNameToResources = new HashMap<String, TreeSet<RoleResource>>();

    /**
     * Reverse index from a resource group reference to the names of roles that list it; used to
     * find the roles to rebuild or edit when a group changes or is deleted, and by
     * hasVisibilityToResourceGroup.
     */
    private final HashMap<RestReference, HashSet<String>> resourceGroupToRoleNames = new HashMap<RestReference, HashSet<String>>();
    /**
     * Tracks users associated with roles. Any time a role is created or updated, add
     * the new users to the hash and associate the userlink with the role name
     */
    private final HashMap<RestReference, HashSet<String>> userLinkToRoleNames = new HashMap<RestReference, HashSet<String>>();
    /**
     * Users waiting to have their role memberships stripped after a delete notification, drained
     * one user at a time by removeNextUser.
     */
    ConcurrentLinkedQueue<RestReference> usersToRemove = new ConcurrentLinkedQueue<RestReference>();
    /**
     * Set while a removal pass is running; compareAndSet in processUserRemovalQueue lets only one
     * caller start a pass, and each completion path of removeUserFromRole clears it before
     * restarting the queue.
     */
    AtomicBoolean isUserRemovalRunning = new AtomicBoolean();

    /**
     * Child worker serving resource groups; it receives this worker in its constructor and
     * supplies group resources to buildResourcesList.
     */
    private final RoleResourceGroupWorker resourcesGroupWorker;
    /**
     * Child worker serving effective permissions; it receives this worker in its constructor and
     * is registered on its own path in onStart.
     */
    private final EffectivePermissionsWorker effectivePermissionsWorker;

    /**
     * Subscription handles kept so onShutdown cancels only the subscriptions that were actually
     * opened; null means not subscribed.
     */
    private URI usersSubscriptionUri = null;
    private URI groupsSubscriptionUri = null;
    private URI resourceGroupsSubscriptionUri = null;

    /** The description of the administrator role */
    public static final String ADMIN_ROLE_DESCRIPTION = "Administrators are able to perform any action on BIG-IQ";

    /**
     * @return the RestReference for the default admin user.
     */
    public static RestReference getDefaultAdminReference() {
        // Builds a new reference to the public path of the user named admin on each call; the
        // visibility checks compare identity references to it with equals, and a match grants
        // visibility to everything.
        return new RestReference(RestHelper.buildPublicUri((RestHelper.buildUriPath(
                WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH, "admin"))));
    }

    /**
     * Constructs the role worker.
     */
    public RolesWorker() {
        super(RolesWorkerState.class, RolesCollectionState.class);
        // Both child workers are built here with a reference back to this worker, but are only
        // registered with the server in onStart.
        this.resourcesGroupWorker = new RoleResourceGroupWorker(this);
        this.effectivePermissionsWorker = new EffectivePermissionsWorker(this);
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Start options: idempotent POST is enabled, the full stored collection must be handed to
        // onStartCompleted, and up to 10000 operations may be pending.
        setIdempotentPostEnabled(true);
        setFullStateRequiredOnStart(true);
        setMaxPendingOperations(10000L);

        // The resource groups worker is registered first, so its URI can be passed to
        // completeStart together with the config index and storage URIs.
        URI resourceGroupWorkerUri = getServer().registerWorkerUri(
                WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH,
                this.resourcesGroupWorker);

        getServer().registerWorkerUri(
                WellKnownPorts.AUTHZ_EFFECTIVE_PERMISSIONS_WORKER_URI_PATH,
                this.effectivePermissionsWorker);

        completeStart(this.collectionClass,
                getConfigIndexUri(),
                getStorageUri(),
                resourceGroupWorkerUri);
    }

    @Override
    protected void onStartCompleted(Object state,
            Exception stateLoadEx,
            Exception availabilityEx) throws Exception {
        RolesCollectionState collectionState = (RolesCollectionState) state;
        RestOperation upgradeOperation = null;
        // Every stored role is indexed before validateState runs, so validateState sees a stored
        // Administrator role and does not post a second one.
        for (RolesWorkerState role : collectionState.items) {
            addRole(role);
            // An Administrator role whose description is missing or different gets a PATCH that
            // carries only the standard description. The request is built here but sent only after
            // the base start has completed; its completion only logs a failure.
            if (role.name.equals(ADMIN_ROLE)
                    && (role.description == null || !role.description.equals(ADMIN_ROLE_DESCRIPTION))) {
                RolesWorkerState adminRole = new RolesWorkerState();
                adminRole.description = ADMIN_ROLE_DESCRIPTION;
                upgradeOperation = RestOperation.create()
                        .setUri(RestHelper.extendUri(getUri(), ADMIN_ROLE))
                        .setBody(adminRole)
                        .setMethod(RestOperation.RestMethod.PATCH)
                        .setCompletion(new RestRequestCompletion() {
                            @Override
                            public void completed(RestOperation operation) {

                            }

                            @Override
                            public void failed(Exception ex, RestOperation operation) {
                                getLogger().warning(String
                                        .format("Unable to upgrade RolesWorker: %s",
                                                RestHelper
                                                        .throwableStackToString(ex)));
                            }
                        });
            }
        }
        // Posts a default Administrator role if none was loaded from storage.
        validateState();
        // Shared by the users and user groups subscriptions. Only DELETE notifications matter; the
        // body is read as a resolver group entry, and each reference in it is queued for removal
        // from every role that lists it.
        RestRequestCompletion notificationCompletion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                if (operation.getMethod().equals(RestOperation.RestMethod.DELETE)) {
                    RestResolverGroupEntry entry = operation.getTypedBody(RestResolverGroupEntry.class);
                    for (RestReference ref : entry.references) {
                        queueUserRemoval(ref);
                    }
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt("%s", ex.getMessage());
            }
        };
        this.usersSubscriptionUri = AuthzHelper.subscribeToUsers(getServer(), null, notificationCompletion);
        this.groupsSubscriptionUri = AuthzHelper.subscribeToUserGroups(getServer(), null, notificationCompletion);

        // On a resource group DELETE notification, the group's selfLink is wrapped in a reference
        // and that group is stripped from every role that references it.
        RestRequestCompletion resourceGroupNotificationCompletion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation operation) {
                if (operation.getMethod().equals(RestOperation.RestMethod.DELETE)) {
                    RoleResourceGroupState groupState = operation.getTypedBody(RoleResourceGroupState.class);
                    removeResourceGroupsFromRoles(new RestReference(groupState.selfLink));
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt("%s", ex.getMessage());
            }
        };

        RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // no op
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to subscribe to the resource group worker: %s",
                        RestHelper.throwableStackToString(ex));
            }
        };

        // Subscribes to the local resource groups worker. subscribeCompletion only reports whether
        // the subscription itself worked, while the notifications themselves go to
        // resourceGroupNotificationCompletion.
        RestOperation subscribeRequest = RestOperation.create()
                .setUri(buildLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH))
                .setCompletion(subscribeCompletion);
        this.resourceGroupsSubscriptionUri = RestRequestSender.sendPostForSubscription(subscribeRequest,
                getServer(), resourceGroupNotificationCompletion);

        // The base start completion runs before the upgrade PATCH and the stale group cleanup send
        // their requests.
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
        if (upgradeOperation != null) {
            sendRequest(upgradeOperation);
        }
        removeStaleResourceGroups(collectionState);
    }

    /**
     * Removes references to resource groups that no longer exist from the roles loaded at start.
     * It GETs the whole resource group collection, collects the group selfLinks, and for each role
     * drops every reference whose link is not among them. Only roles that lost a reference are PUT
     * back. Example: a role referencing groups g1 and g2, where only g1 exists, is PUT with g1
     * alone.
     */
    private void removeStaleResourceGroups(final RolesCollectionState rolesCollection) {
        RestRequestCompletion getCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to clean up stale resource groups: %s",
                        RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                RoleResourceGroupCollection groupCollection = operation
                        .getTypedBody(RoleResourceGroupCollection.class);
                HashSet<URI> groupUris = new HashSet<URI>();
                for (RoleResourceGroupState group : groupCollection.items) {
                    groupUris.add(group.selfLink);
                }

                for (RolesWorkerState role : rolesCollection.items) {
                    boolean needsUpdate = false;
                    if (role.resourceGroupReferences != null) {
                        Iterator<RestReference> iter = role.resourceGroupReferences.iterator();
                        while (iter.hasNext()) {
                            // Membership is tested on the link URI alone, so a reference counts as
                            // present whenever a group with that selfLink exists.
                            if (!groupUris.contains(iter.next().link)) {
                                iter.remove();
                                needsUpdate = true;
                            }
                        }
                    }

                    if (needsUpdate) {
                        putRole(role);
                    }
                }
            }
        };

        RestOperation get = RestOperation.create()
                .setUri(makeLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH))
                .setCompletion(getCompletion);
        sendGet(get);
    }

    /**
     * Sends the whole role back to its own selfLink as a PUT; the outcome is only logged, so a
     * failure leaves the stored role as it was.
     */
    private void putRole(final RolesWorkerState role) {
        RestRequestCompletion updateCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to update role %s: %s", role.name, RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                getLogger().fineFmt("Successfully update role: %s", role.name);
            }
        };
        RestOperation op = RestOperation.create()
                .setUri(makeLocalUri(role.selfLink))
                .setBody(role)
                .setCompletion(updateCompletion);
        sendPut(op);
    }

    /**
     * Each opened subscription is cancelled in its own try block, so one failure is logged and the
     * others are still attempted before the base shutdown runs.
     */
    @Override
    public void onShutdown() {
        if (this.usersSubscriptionUri != null) {
            try {
                AuthzHelper.unsubscribeToUsers(getServer(), this.usersSubscriptionUri, null);
            } catch (Exception e) {
                String msg = String.format("Unable to unsubscribe from users: %s",
                        RestHelper.throwableStackToString(e));
                getLogger().warningFmt(msg);
            }
        }
        if (this.groupsSubscriptionUri != null) {
            try {
                AuthzHelper.unsubscribeToUsers(getServer(), this.groupsSubscriptionUri, null);
            } catch (Exception e) {
                String msg = String.format("Unable to unsubscribe from user groups: %s",
                        RestHelper.throwableStackToString(e));
                getLogger().warningFmt(msg);
            }
        }
        if (this.resourceGroupsSubscriptionUri != null) {
            try {
                RestOperation request = RestOperation.create()
                        .setUri(buildLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH));
                RestRequestSender.sendDeleteForSubscription(request, getServer(), this.resourceGroupsSubscriptionUri);
            } catch (Exception e) {
                String msg = String.format("Unable to unsubscribe from resource groups: %s",
                        RestHelper.throwableStackToString(e));
                getLogger().warningFmt(msg);
            }
        }
        super.onShutdown();
    }

    /**
     * A single-role GET that the caller may not see fails with 401. A collection GET always goes
     * through and is filtered afterwards in setGetCollectionBody.
     */
    @Override
    public void onGet(RestOperation request) {
        RestReference userRef = request.getAuthUserReference();
        List<RestReference> identityRefs = request.getAuthIdentityReferences();
        String roleName = getItemIdFromRequest(request);
        if (hasVisibility(userRef, identityRefs, roleName)) {
            super.onGet(request);
        } else {
            // userRef is non-null here, because hasVisibility returns true whenever the user
            // reference is null.
            if (roleName != null) {
                String error = String.format(
                        "Authorization failed: userReference [%s] is not a member of role [%s].",
                        userRef.link.toString(), roleName);
                request.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                request.fail(new SecurityException(error));
            } else {
                super.onGet(request);
            }
        }
    }

    /**
     * Decides whether any of the caller's identities may see a role (roleId non-null) or the roles
     * collection (roleId null). A request without a user reference passes. For each identity, the
     * default admin passes, and so does membership in Administrator or in the role itself.
     * Otherwise one of its roles must allow GET on the collection path, or on that path extended
     * by roleId. Identities with no indexed roles are skipped. Example: an identity holding only
     * role R may see R, and sees role S only if a resource of R allows GET on the roles path plus
     * S.
     */
    private boolean hasVisibility(RestReference userReference, List<RestReference> identityReferences,
            String roleId) {
        if (userReference == null) {
            return true;
        }

        for (RestReference identityRef : identityReferences) {
            if (identityRef == null || identityRef.link == null) {
                continue;
            }

            if (identityRef.equals(getDefaultAdminReference())) {
                // The admin can access anything
                return true;
            }
            if (!this.userLinkToRoleNames.containsKey(identityRef)) {
                continue;
            }
            HashSet<String> roleNames = this.userLinkToRoleNames.get(identityRef);
            // With roleId null, contains(null) is false here, so collection visibility is decided
            // by the resource checks below.
            if (roleNames.contains(ADMIN_ROLE) || roleNames.contains(roleId)) {
                return true;
            }

            for (String roleName : roleNames) {
                TreeSet<RoleResource> resources = this.roleNameToResources.get(roleName);
                if (roleId == null
                        && verifyResourceIsPermitted(EXTERNAL_ROLES_WORKER_URI_PATH, RestOperation.RestMethod.GET,
                                resources)) {
                    return true;
                } else if (roleId != null
                        && verifyResourceIsPermitted(
                                RestHelper.buildUriPath(EXTERNAL_ROLES_WORKER_URI_PATH, roleId),
                                RestOperation.RestMethod.GET,
                                resources)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Applies the same checks as hasVisibility to a resource group. After the admin checks, an
     * identity passes if any of its roles is listed for the group in resourceGroupToRoleNames.
     * Failing that, it passes if any of its roles allows GET on the group's link path. Identities
     * with an empty role set are skipped.
     */
    public boolean hasVisibilityToResourceGroup(RestReference userReference,
            List<RestReference> identityReferences,
            RestReference resourceGroupRef) {
        if (userReference == null) {
            return true;
        }

        for (RestReference identityRef : identityReferences) {
            if (identityRef == null || identityRef.link == null) {
                continue;
            }

            if (identityRef.equals(getDefaultAdminReference())) {
                // The admin can access anything
                return true;
            }
            if (!this.userLinkToRoleNames.containsKey(identityRef)) {
                continue;
            }
            HashSet<String> roleNames = this.userLinkToRoleNames.get(identityRef);
            if (null == roleNames || roleNames.isEmpty()) {
                continue;
            } else if (roleNames.contains(ADMIN_ROLE)) {
                return true;
            } else {
                Set<String> rolesWithResourceGroup = this.resourceGroupToRoleNames.get(resourceGroupRef);
                if (null != rolesWithResourceGroup) {
                    for (String roleName : rolesWithResourceGroup) {
                        if (roleNames.contains(roleName)) {
                            return true;
                        }
                    }
                }
            }

            // Reached only when no role of this identity is linked to the group; it falls back to
            // path-based permission on the group's link path.
            for (String roleName : roleNames) {
                TreeSet<RoleResource> resources = this.roleNameToResources.get(roleName);
                if (verifyResourceIsPermitted(resourceGroupRef.link.getPath(), RestOperation.RestMethod.GET,
                        resources)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a collection GET, removes every role the caller may not see from the loaded body before
     * it is returned; single-item GETs were already checked in onGet.
     */
    @Override
    public void setGetCollectionBody(RestOperation getRequest, RestOperation loadRequest) {
        if (getItemIdFromRequest(getRequest) == null) {
            RolesCollectionState roles = loadRequest.getTypedBody(RolesCollectionState.class);

            Iterator<RolesWorkerState> iter = roles.items.iterator();
            while (iter.hasNext()) {
                if (!hasVisibility(getRequest.getAuthUserReference(),
                        getRequest.getAuthIdentityReferences(), iter.next().name)) {
                    iter.remove();
                }
            }
            getRequest.setBody(roles);
        } else {
            super.setGetCollectionBody(getRequest, loadRequest);
        }
    }

    /**
     * Makes PATCH additive for the role's sets and properties: when both the request and the
     * stored role carry a field, the stored entries are added to the merged result instead of
     * being replaced. Example: a PATCH with userReferences {B} on a role storing {A} ends with
     * both A and B, so removal has to go through PUT, as removeUserFromRole does.
     */
    @Override
    protected void onPatch(RestOperation request) {
        RestCollectionMergeResult<RolesWorkerState> mergeResult = getMergeResultFromRequest(request);
        if (mergeResult.clientState.userReferences != null && mergeResult.storageState.userReferences != null) {
            mergeResult.mergedState.userReferences.addAll(mergeResult.storageState.userReferences);
        }
        if (mergeResult.clientState.resourceGroupReferences != null
                && mergeResult.storageState.resourceGroupReferences != null) {
            mergeResult.mergedState.resourceGroupReferences.addAll(mergeResult.storageState.resourceGroupReferences);
        }
        if (mergeResult.clientState.resources != null && mergeResult.storageState.resources != null) {
            mergeResult.mergedState.resources.addAll(mergeResult.storageState.resources);
        }
        // Properties already in the merged result win; stored keys that are absent from it are
        // copied in.
        if (mergeResult.clientState.properties != null && mergeResult.storageState.properties != null) {
            for (Map.Entry<String, Object> entry : mergeResult.storageState.properties.entrySet()) {
                if (!mergeResult.mergedState.properties.containsKey(entry.getKey())) {
                    mergeResult.mergedState.properties.put(entry.getKey(), entry.getValue());
                }
            }
        }

        request.setBody(mergeResult);
        completePatch(request);
    }

    @Override
    public void onPatchCompleted(RestOperation request) {
        // After the merged role is stored, it is re-indexed and the Administrator role is checked
        // again before the request completes.
        RolesWorkerState patchState = getStateFromRequest(request);
        addRole(patchState);
        validateState();
        request.complete();
    }

    @Override
    protected void onPut(RestOperation request) {
        // PUT stores the role exactly as sent, with no merging, so it is the only way to drop
        // users, groups or resources.
        completePut(request);
    }

    @Override
    public void onPutCompleted(RestOperation request) {
        RolesWorkerState putState = getStateFromRequest(request);
        addRole(putState);
        validateState();
        request.complete();
    }

    /**
     * Re-indexes one role under the userLinkToRoleNames monitor, which is also the lock taken when
     * roleNameToResources and resourceGroupToRoleNames are written. The role's effective resources
     * replace any previous entry, and its user and group references gain its name. Any user or
     * group entry that still holds the name but is not referenced by the role then loses it, so a
     * PUT that drops user A removes the role from A's set. Entries left with an empty set stay in
     * the maps.
     */
    private void addRole(RolesWorkerState postedItem) {
        synchronized (this.userLinkToRoleNames) {
            TreeSet<RoleResource> resources = buildResourcesList(postedItem);
            this.roleNameToResources.put(postedItem.name, resources);

            if (postedItem.userReferences != null) {
                addRolesToUsers(postedItem.name, postedItem.userReferences);
            }
            if (postedItem.resourceGroupReferences != null) {
                addRolesToResourceGroups(postedItem.name, postedItem.resourceGroupReferences);
            }

            // remove the role from users if it is no longer present
            for (Map.Entry<RestReference, HashSet<String>> entry : this.userLinkToRoleNames.entrySet()) {
                if (entry.getValue().contains(postedItem.name)
                        && (postedItem.userReferences == null || !postedItem.userReferences.contains(entry
                                .getKey()))) {
                    entry.getValue().remove(postedItem.name);
                }
            }
            // Same pruning for resource groups, so a group dropped from the role no longer maps
            // back to it.
            for (Map.Entry<RestReference, HashSet<String>> entry : this.resourceGroupToRoleNames.entrySet()) {
                if (entry.getValue().contains(postedItem.name)
                        && (postedItem.resourceGroupReferences == null || !postedItem.resourceGroupReferences
                                .contains(entry.getKey()))) {
                    entry.getValue().remove(postedItem.name);
                }
            }
        }
    }

    /**
     * Adds roleName to each user's role set, creating the set on first use. References with a null
     * link are logged and skipped. It is called only from addRole, while the monitor is held.
     */
    private void addRolesToUsers(String roleName, Set<RestReference> users) {
        for (RestReference userReference : users) {
            if (userReference.link == null) {
                getLogger().warningFmt("Null userReference in role %s", roleName);
                continue;
            }

            getLogger().finestFmt("Adding role %s from %s", roleName, userReference.link.toString());

            if (this.userLinkToRoleNames.containsKey(userReference)) {
                this.userLinkToRoleNames.get(userReference).add(roleName);
            } else {
                HashSet<String> roleSet = new HashSet<String>();
                roleSet.add(roleName);
                this.userLinkToRoleNames.put(userReference, roleSet);
            }
        }
    }

    /**
     * Group counterpart of addRolesToUsers, with the same null-link skip and set creation on first
     * use.
     */
    private void addRolesToResourceGroups(String roleName, Set<RestReference> resourceGroups) {
        for (RestReference resourceGroup : resourceGroups) {
            if (resourceGroup.link == null) {
                getLogger().warningFmt("Null userReference in role %s", roleName);
                continue;
            }

            getLogger().finestFmt("Adding role %s to %s", roleName, resourceGroup.link.toString());

            if (this.resourceGroupToRoleNames.containsKey(resourceGroup)) {
                this.resourceGroupToRoleNames.get(resourceGroup).add(roleName);
            } else {
                HashSet<String> roleSet = new HashSet<String>();
                roleSet.add(roleName);
                this.resourceGroupToRoleNames.put(resourceGroup, roleSet);
            }
        }
    }

    /**
     * Removes roleName from each referenced user's set, skipping null links and users that are not
     * indexed; sets that become empty are kept.
     */
    private void removeRolesFromUsers(String roleName, Set<RestReference> users) {
        for (RestReference userReference : users) {
            if (userReference.link == null || !this.userLinkToRoleNames.containsKey(userReference)) {
                continue;
            }

            getLogger().finestFmt("Removing role %s from %s", roleName, userReference.link.toString());

            this.userLinkToRoleNames.get(userReference).remove(roleName);
        }
    }

    /**
     * Group counterpart of removeRolesFromUsers.
     */
    private void removeRolesFromResourceGroups(String roleName, Set<RestReference> resourceGroups) {
        for (RestReference groupReference : resourceGroups) {
            if (groupReference.link == null || !this.resourceGroupToRoleNames.containsKey(groupReference)) {
                continue;
            }

            getLogger().finestFmt("Removing role %s from %s", roleName, groupReference.link.toString());

            this.resourceGroupToRoleNames.get(groupReference).remove(roleName);
        }
    }

    /**
     * The Administrator role can never be deleted; every other delete goes straight to storage.
     */
    @Override
    public void onDelete(RestOperation request) {
        String itemId = getItemIdFromRequest(request);
        if (ADMIN_ROLE.equals(itemId)) {
            request.fail(new IllegalArgumentException("Administrator role cannot be deleted."));
            return;
        }
        completeDelete(request);
    }

    /**
     * The deleted role's users and groups lose its name in the reverse indexes, under the same
     * monitor that addRole uses.
     */
    @Override
    public void onDeleteCompleted(RestOperation request) {
        RolesWorkerState item = getStateFromRequest(request);
        synchronized (this.userLinkToRoleNames) {
            if (item.userReferences != null) {
                removeRolesFromUsers(item.name, item.userReferences);
            }
            if (item.resourceGroupReferences != null) {
                removeRolesFromResourceGroups(item.name, item.resourceGroupReferences);
            }
        }
        request.complete();
    }

    @Override
    public void onPost(RestOperation request) {
        completePost(request);
    }

    /**
     * Unlike PUT and PATCH, a completed POST does not re-run validateState.
     */
    @Override
    public void onPostCompleted(RestOperation request) {
        RolesWorkerState postedItem = getStateFromRequest(request);
        addRole(postedItem);
        request.complete();
    }

    /**
     * Returns true if the user represented by the user link has permission to do the action
     * at the remote path.
     *
     * @param userLink self link of the user attempting the action
     * @param path path of the remote resource to access
     * @param verb the action to perform on the resource
     * @return true if the user is permitted false otherwise
     */
    public boolean evaluatePermission(RestReference userLink, String path, RestOperation.RestMethod verb) {
        // Skip the authorization check for logging in and querying effective permissions
        if (verb.equals(RestOperation.RestMethod.POST)
                && (path.equals(EXTERNAL_EFFECTIVE_PERMISSIONS_WORKER_PATH) || path
                        .startsWith(EXTERNAL_LOGIN_WORKER_PATH))) {
            return true;
        }

        // Any user may read roles and resource groups
        if (verb.equals(RestOperation.RestMethod.GET)
                && (path.startsWith(EXTERNAL_ROLES_WORKER_URI_PATH) || path
                        .startsWith(EXTERNAL_RESOURCE_GROUPS_WORKER_URI_PATH))) {
            return true;
        }

        // Users are always able to access themselves
        if (path.equals(userLink.link.getPath())) {
            return true;
        }

        // A user missing from the index is refused without taking the lock. The check is repeated
        // under the lock because the index can change between the two reads.
        if (!this.userLinkToRoleNames.containsKey(userLink)) {
            return false;
        }
        synchronized (this.userLinkToRoleNames) {
            if (!this.userLinkToRoleNames.containsKey(userLink)) {
                return false;
            }
            // Administrator permits every path and verb. Otherwise the first role whose resources
            // permit the path and verb wins.
            if (hasAdminRole(userLink)) {
                return true;
            }
            for (String roleName : this.userLinkToRoleNames.get(userLink)) {
                TreeSet<RoleResource> resources = this.roleNameToResources.get(roleName);
                if (verifyResourceIsPermitted(path, verb, resources)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @param userLink the link for the user to perform the authz action on.
     * @return True if the Administrator role is assigned to the user, false otherwise
     */
    public boolean hasAdminRole(RestReference userLink) {
        // The monitor is reentrant, so evaluatePermission can call this while it already holds it.
        synchronized (this.userLinkToRoleNames) {
            Set<String> roleNames = this.userLinkToRoleNames.get(userLink);
            return roleNames != null && roleNames.contains(ADMIN_ROLE);
        }
    }

    /**
     * Merges the role's own resources with each referenced group's resources from the group worker
     * into one new sorted set; groups for which the worker returns null add nothing.
     */
    private TreeSet<RoleResource> buildResourcesList(RolesWorkerState role) {
        TreeSet<RoleResource> resources = new TreeSet<RoleResource>();
        if (role.resources != null) {
            resources.addAll(role.resources);
        }
        if (role.resourceGroupReferences != null) {
            for (RestReference resourceGroupReference : role.resourceGroupReferences) {
                Set<RoleResource> groupResources = this.resourcesGroupWorker
                        .getRoleResourcesFromGroup(resourceGroupReference.link);
                if (groupResources != null) {
                    resources.addAll(groupResources);
                }
            }
        }
        return resources;
    }

    /**
     * Returns true if the remote path and action are allowed by the set of permitted resources.
     *
     * @param path remote resource requested
     * @param verb action on the resource
     * @param permittedResources set of resources which verb/path must match
     * @return true if the verb/path are allowed false otherwise
     */
    public static boolean verifyResourceIsPermitted(String path, RestOperation.RestMethod verb,
            TreeSet<RoleResource> permittedResources) {
        // A role with no entry in roleNameToResources permits nothing.
        if (permittedResources == null) {
            return false;
        }

        // Example: "/mgmt/shared/authz/roles" splits into "", "mgmt", "shared", "authz" and
        // "roles", length 5. "/" splits to an empty array and "" to a single empty string, and
        // both are refused here.
        int pathSegmentsLength = path.split("/").length;
        if (pathSegmentsLength < 2) {
            return false;
        }
        // Build the wildcard masks on first use
        if (WILDCARD_RESOURCE_MASKS.size() == 0) {
            // Twenty masks are built, covering split lengths 2 through 21.
            synchronized (WILDCARD_RESOURCE_MASKS) {
                String wildcardPath = "/";
                for (int i = 0; i < 20; i++) {
                    WILDCARD_RESOURCE_MASKS.add(wildcardPath);
                    wildcardPath = RestHelper.buildUriPath(wildcardPath, "*");
                }
            }
        }
        // For a path of split length n the mask is entry n - 2, so the five-part example uses
        // entry 3. Combined with DELETE it forms the probe from which tailSet starts, so which
        // resources get scanned depends on RoleResource's ordering.
        RoleResource lowResource = new RoleResource(WILDCARD_RESOURCE_MASKS.get(pathSegmentsLength - 2),
                RestOperation.RestMethod.DELETE);
        NavigableSet<RoleResource> permittedSubSet = permittedResources.tailSet(lowResource, true);
        String closestMatchingSegments[] = null;
        String requestSegments[] = path.split("/");
        for (RoleResource resource : permittedSubSet) {
            if (resource.resourceMask == null) {
                return false;
            }
            String allowedSegments[] = resource.resourceMask.split("/");
            if (allowedSegments.length > requestSegments.length) {
                return false;
            }
            if (closestMatchingSegments != null && !Arrays.equals(closestMatchingSegments, allowedSegments)) {
                // A less specific resource than our current match does not match the request path
                return false;
            } else if (comparePathSegments(requestSegments, allowedSegments)) {
                closestMatchingSegments = allowedSegments;
                if (verb.equals(resource.restMethod)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean comparePathSegments(String[] requestSegments, String[] allowedSegments) {
        if (allowedSegments.length != requestSegments.length) {
            return false;
        }
        for (int i = 0; i < allowedSegments.length; i++) {
            if (!allowedSegments[i].equals("*") && !allowedSegments[i].equals(requestSegments[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * If no Administrator role is indexed, POSTs a default one with the standard description to
     * this collection. Only the index lookup holds the lock; the POST is sent after the lock is
     * released.
     */
    private void validateState() {
        synchronized (this.userLinkToRoleNames) {
            if (this.roleNameToResources.containsKey(ADMIN_ROLE)) {
                return;
            }
        }

        RolesWorkerState role = new RolesWorkerState();
        role.name = ADMIN_ROLE;
        role.description = ADMIN_ROLE_DESCRIPTION;

        RestOperation op = RestOperation.create()
                .setUri(makeLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH))
                .setBody(role);
        sendPost(op);
    }

    /**
     * Only users holding at least one indexed role are queued; the copied set serves just that
     * check. Queuing then tries to start a removal pass.
     */
    private void queueUserRemoval(RestReference userReference) {
        HashSet<String> roles = null;
        synchronized (this.userLinkToRoleNames) {
            if (this.userLinkToRoleNames.containsKey(userReference)) {
                roles = new HashSet<String>(this.userLinkToRoleNames.get(userReference));
            }
        }
        if (roles == null) {
            return;
        }
        this.usersToRemove.add(userReference);
        processUserRemovalQueue();
    }

    /**
     * compareAndSet lets only the first caller start draining; later callers leave their entry in
     * the queue for the pass that is already running.
     */
    private void processUserRemovalQueue() {
        if (this.isUserRemovalRunning.compareAndSet(false, true)) {
            removeNextUser();
        }
    }

    /**
     * Takes the next user and starts one GET-then-PUT for each role they hold, using a snapshot of
     * their role set taken under the lock. An empty queue clears the running flag and ends the
     * pass. A user with no roles left is skipped by recursing straight to the next entry.
     */
    private void removeNextUser() {
        RestReference userRef = this.usersToRemove.poll();
        if (userRef == null) {
            this.isUserRemovalRunning.set(false);
            return;
        }
        HashSet<String> roles = null;
        synchronized (this.userLinkToRoleNames) {
            if (this.userLinkToRoleNames.containsKey(userRef)) {
                roles = new HashSet<String>(this.userLinkToRoleNames.get(userRef));
            }
        }
        if (roles == null || roles.isEmpty()) {
            // Nothing to remove for this user, continue with the next one
            removeNextUser();
            return;
        }
        // Each per-role completion clears the flag and calls processUserRemovalQueue, so the next
        // user can start as soon as the first role update for this one finishes.
        for (String role : roles) {
            removeUserFromRole(userRef, role);
        }
    }

    /**
     * Reads the stored role, removes the user from it and PUTs the role back. A failed GET is
     * logged and the queue moves on. A failed PUT re-queues the user so the removal is tried again.
     */
    private void removeUserFromRole(final RestReference userReference, final String roleName) {
        // A failed GET is only logged and the queue moves on without re-queuing the user.
        RestRequestCompletion getCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().fineFmt("Failed to remove %s from role %s: %s",
                        userReference.link.toString(), roleName, ex);
                isUserRemovalRunning.set(false);
                processUserRemovalQueue();
            }

            @Override
            public void completed(RestOperation operation) {
                final RolesWorkerState role = operation.getTypedBody(RolesWorkerState.class);
                // Only a role that still lists the user is written back. The PUT goes to this
                // worker's own item, so re-indexing through addRole then drops the role from the
                // user's set.
                if (role.userReferences.remove(userReference)) {
                    RestRequestCompletion putCompletion = new RestRequestCompletion() {

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            getLogger().warningFmt("Failed to remove %s from role %s: %s",
                                    userReference.link.toString(), role.name, ex);
                            isUserRemovalRunning.set(false);
                            // Re-queuing goes through queueUserRemoval, which drops the user if
                            // the index no longer holds any roles for it.
                            queueUserRemoval(userReference);
                        }

                        @Override
                        public void completed(RestOperation operation) {
                            getLogger().fineFmt("Successfully removed %s from role %s",
                                    userReference.link.toString(), role.name);
                            isUserRemovalRunning.set(false);
                            processUserRemovalQueue();
                        }
                    };

                    RestOperation put = RestOperation.create()
                            .setUri(RestHelper.extendUriSafe(getUri(), roleName))
                            .setBody(role)
                            .setCompletion(putCompletion);
                    sendPut(put);
                } else {
                    // The user was already removed, move on to the next user
                    isUserRemovalRunning.set(false);
                    processUserRemovalQueue();
                }
            }
        };

        RestOperation get = RestOperation.create()
                .setUri(RestHelper.extendUriSafe(getUri(), roleName))
                .setCompletion(getCompletion);
        sendGet(get);
    }

    /**
     * Snapshots the role names linked to the deleted group under the lock, then edits each of
     * those roles with up to 10 retries of its PUT.
     */
    void removeResourceGroupsFromRoles(RestReference groupReference) {
        HashSet<String> roles = null;
        synchronized (this.userLinkToRoleNames) {
            if (this.resourceGroupToRoleNames.containsKey(groupReference)) {
                roles = new HashSet<String>(this.resourceGroupToRoleNames.get(groupReference));
            }
        }
        if (roles == null) {
            return;
        }
        for (String role : roles) {
            removeResourceGroupFromRole(groupReference, role, 10);
        }
    }

    /**
     * GETs the role, removes the group reference and PUTs the role back. Only a failed PUT is
     * retried. A failed GET is logged and dropped, and a role that no longer lists the group is
     * left alone.
     */
    void removeResourceGroupFromRole(final RestReference groupReference, final String roleName, final int retries) {
        RestRequestCompletion getCompletion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().fineFmt("Failed to remove %s from role %s: %s",
                        groupReference.link.toString(), roleName, ex);
            }

            @Override
            public void completed(RestOperation operation) {
                final RolesWorkerState role = operation.getTypedBody(RolesWorkerState.class);
                if (role.resourceGroupReferences.remove(groupReference)) {
                    // Remove any duplicate references to the group
                    while (role.resourceGroupReferences.remove(groupReference))
                        ;

                    RestRequestCompletion putCompletion = new RestRequestCompletion() {

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            if (retries > 0) {
                                // retry with an increasing delay
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        removeResourceGroupFromRole(groupReference, roleName, retries - 1);
                                    }
                                };
                                // The delay argument grows with each attempt: retries 10, 9, ...,
                                // 1 give 0, 10, ..., 90. The retried call carries one fewer retry,
                                // and at 0 the failure is only logged.
                                scheduleTask(task, true, (10 - retries) * 10, 0, 1);
                            } else {
                                getLogger().warningFmt("Failed to remove %s from role %s: %s",
                                        groupReference.link.toString(), role.name, ex);
                            }
                        }

                        @Override
                        public void completed(RestOperation operation) {
                            getLogger().fineFmt("Successfully removed %s from role %s",
                                    groupReference.link.toString(), role.name);
                        }
                    };

                    RestOperation put = RestOperation.create()
                            .setUri(RestHelper.extendUriSafe(RolesWorker.this.getUri(), roleName))
                            .setBody(role)
                            .setCompletion(putCompletion);
                    sendPut(put);
                }
            }
        };

        RestOperation get = RestOperation.create()
                .setUri(RestHelper.extendUriSafe(getUri(), roleName))
                .setCompletion(getCompletion);
        sendGet(get);
    }

    /**
     * Reloads all stored roles and recomputes the cached resources of the roles linked to the
     * given group. It then hands groupRequest back to the group worker through
     * onRoleRebuildComplete. On a load failure only a warning is logged.
     */
    void rebuildRolesWithRef(final URI resourceGroupSelfLink, final RestOperation groupRequest) {
        RestRequestCompletion getCollectionCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to rebuild role resources: %s",
                        RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                RolesCollectionState collection = operation.getTypedBody(RolesCollectionState.class);
                RestReference resourceGroup = new RestReference(resourceGroupSelfLink);
                rebuildResources(collection, resourceGroup);
                RolesWorker.this.resourcesGroupWorker.onRoleRebuildComplete(groupRequest);
            }
        };
        loadChildValues(getCollectionCompletion);
    }

    /**
     * Reloads all stored roles and replaces every role's cached resource set under the lock; the
     * user and group reverse indexes are left as they are.
     */
    void rebuildAllRoles() {
        RestRequestCompletion getCollectionCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to rebuild role resources: %s",
                        RestHelper.throwableStackToString(ex));
            }

            @Override
            public void completed(RestOperation operation) {
                RolesCollectionState collection = operation.getTypedBody(RolesCollectionState.class);
                synchronized (RolesWorker.this.userLinkToRoleNames) {
                    for (RolesWorkerState role : collection.items) {
                        TreeSet<RoleResource> resources = buildResourcesList(role);
                        RolesWorker.this.roleNameToResources.put(role.name, resources);
                    }
                }
            }
        };
        loadChildValues(getCollectionCompletion);
    }

    /**
     * Rebuilds cached resources only for roles that resourceGroupToRoleNames links to the group;
     * an unknown group changes nothing. It relies on the caller passing the freshly loaded
     * collection, as rebuildRolesWithRef does.
     */
    void rebuildResources(RolesCollectionState collection, RestReference resourceGroup) {
        synchronized (this.userLinkToRoleNames) {
            HashSet<String> roleNames = this.resourceGroupToRoleNames.get(resourceGroup);
            if (roleNames == null) {
                return;
            }
            for (RolesWorkerState role : collection.items) {
                if (roleNames.contains(role.name)) {
                    TreeSet<RoleResource> resources = buildResourcesList(role);
                    this.roleNameToResources.put(role.name, resources);
                }
            }
        }
    }
}
