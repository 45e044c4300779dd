/*
 * Stores reservations of resource masks for a user and, when a new reservation is posted, builds
 * the roles and resource groups that go with it. A POST first checks each mask against the shared
 * in-memory reservedMasks set and reserves it. It then runs a chain of asynchronous calls: fetch
 * resource groups, fetch roles, post a new editor role, then for each role that can read a mask
 * post a new group and patch it into that role. Only after that does it call completePost. The
 * reservedMasks set is seeded from stored state at start and released when the chain fails or a
 * reservation is deleted. DELETE checks ownership through gossip state and then removes the editor
 * role and the groups recorded in the reservation; PUT and PATCH always fail.
 */
package com.f5.rest.workers;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestOperation.RestMethod;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestMultiCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.gossip.GossipWorkerState;
import com.f5.rest.workers.shared.DevicePartitionWorkerHelper;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class MultiUserCoordinatorWorker
    extends RestCollectionWorker<MultiUserCoordinatorState, MultiUserCoordinatorCollection> {
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath(
            "shared/",
            "multi-user-coordinator");
    private URI rolesWorkerUri;
    private URI resourceGroupWorkerUri;
    /**
     * Masks held by stored or in-progress reservations; a POST that builds a new reservation fails
     * if any of its masks is already here. Most accesses synchronize on the set itself.
     */
    private final Set<String> reservedMasks = new HashSet<String>();

    public MultiUserCoordinatorWorker() {
        super(MultiUserCoordinatorState.class, MultiUserCoordinatorCollection.class);
    }

    /**
     * True when the given resources permit GET on mask; the resources are passed to
     * RolesWorker.verifyResourceIsPermitted as a sorted TreeSet copy.
     */
    private static boolean hasReadPermission(Set<RoleResource> roleResources, String mask) {
        return RolesWorker.verifyResourceIsPermitted(mask, RestMethod.GET, new TreeSet<RoleResource>(roleResources));
    }

    /**
     * True only when every RestMethod other than GET is permitted on mask; it returns false at the
     * first refused method, so partial write access counts as no update permission.
     */
    private static boolean hasUpdatePermission(Set<RoleResource> roleResources, String mask) {
        List<RestMethod> writeMethods = Arrays.asList(RestMethod.values());
        for (RestMethod method : writeMethods) {
            if (!RestMethod.GET.equals(method)) {
                boolean hasPermission = RolesWorker.verifyResourceIsPermitted
                        (mask, method, new TreeSet<RoleResource>(roleResources));
                if (!hasPermission) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Both worker URIs must be set here, before any request arrives, because the POST chain
        // sends its GETs, POSTs and PATCHes straight to them.
        rolesWorkerUri = RestHelper.makeLocalUri(
                RestHelper.buildLocalUriSafe(getServer(), WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH),
                getServer().getPort());

        resourceGroupWorkerUri = RestHelper.buildLocalUri(getServer(), WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH);
        // Full state is asked for on start so that onStartCompleted can rebuild reservedMasks from
        // the stored items.
        this.setFullStateRequiredOnStart(true);
        this.completeStart(collectionClass, rolesWorkerUri, resourceGroupWorkerUri);
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        // Puts the masks of every stored reservation back into reservedMasks so they stay reserved
        // after a restart; a null state leaves the set as it was. The base class is called only
        // after the set is filled.
        MultiUserCoordinatorCollection collectionState = (MultiUserCoordinatorCollection) state;
        if (collectionState != null) {
            synchronized (reservedMasks) {
                for (MultiUserCoordinatorState mucState : collectionState.items) {
                    reservedMasks.addAll(mucState.resourceMasks);
                }
            }
        }
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
    }

    @Override
    public void onPut(final RestOperation request) {
        // Reservations are never replaced; every PUT fails with an IllegalStateException naming
        // the method and URI.
        request.fail(
                new IllegalStateException(String.format("%s not supported for %s", request.getMethod(), request.getUri())));
    }


    @Override
    public void onPatch(final RestOperation request) {
        // Every PATCH fails the same way as PUT, so a stored reservation is never edited in place.
        request.fail(
                new IllegalStateException(String.format("%s not supported for %s", request.getMethod(), request.getUri())));
    }

    @Override
    public void onDelete(final RestOperation request) {
        // The masks named in the request body are released before the ownership check runs,
        // whatever that check decides.
        final MultiUserCoordinatorState state = request.getTypedBody(MultiUserCoordinatorState.class);
        synchronized (reservedMasks) {
            reservedMasks.removeAll(state.resourceMasks);
        }

        // If this node does not own the request, then it shouldn't delete resources
        CompletionHandler<String> completion = new CompletionHandler<String>() {
            @Override
            public void completed(String operation) {
                // Ownership was confirmed, or no peer group exists, so the delete finishes with
                // true.
                completeDelete(request, true);
            }

            @Override
            public void failed(Exception ex, String operation) {
                // The check did not confirm ownership, so the delete finishes with false.
                completeDelete(request, false);
            }
        };

        // The reservation UUID is the key that ownership is checked against.
        checkRequestOwnership(request, state.uuid.toString(), completion);
    }

    @Override
    public void onDeleteCompleted(final RestOperation request) {
        // Runs after the base delete: it removes the editor role linked from the reservation, then
        // each resource group the reservation lists.
        MultiUserCoordinatorState state = request.getTypedBody(MultiUserCoordinatorState.class);

        RestRequestCompletion complete = new RestRequestCompletion() {
            public void completed(RestOperation operation) {
            }

            public void failed(Exception ex, RestOperation operation) {
                getLogger().warning(RestHelper.throwableStackToString(ex));
            }
        };
        // The role delete is fire-and-forget, and the stored link is rewritten to this server's
        // port. Its failure is only logged and never fails the request; deleteResourceGroups
        // completes it.
        RestOperation deleteRole = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(state.editorRoleReference.link, this.getServer().getPort()))
                .setCompletion(complete);
        sendDelete(deleteRole);

        deleteResourceGroups(request, state);
    }


    @Override
    public void onPost(final RestOperation request) {
        final MultiUserCoordinatorState requestState = request.getTypedBody(MultiUserCoordinatorState.class);
        // resourceMasks is the only field required up front; if it is null the request fails
        // before any mask is reserved.
        if (requestState.resourceMasks == null) {
            request.fail(new IllegalArgumentException("resourceMasks cannot be null."));
            return;
        }

        // A missing creation time becomes now. A missing user reference becomes the caller, and
        // that user is later placed on the editor role.
        if (requestState.createDateTime == null) {
            requestState.createDateTime = new Date();
        }

        if (null == requestState.userReference) {
            requestState.userReference = request.getAuthUserReference();
        }

        // The editor role and resource groups already exist, so store the reservation as is
        if (requestState.editorRoleReference != null && requestState.resourceGroupsReferences != null) {
            // This path makes no conflict check; the masks are added to reservedMasks only after
            // the base class has handled the post.
            super.onPost(request);
            reservedMasks.addAll(requestState.resourceMasks);
            return;
        }
        // The check and the add happen under one lock, so two concurrent posts that share a mask
        // cannot both pass. Given masks [a, b] with b already reserved, the request fails naming b
        // and reserves neither.
        synchronized (reservedMasks) {
            for (String resourceMask : requestState.resourceMasks) {
                if (reservedMasks.contains(resourceMask)) {
                    request.fail(new IllegalStateException(
                            String.format("resourceMask [%s] already exists in a reservation.", resourceMask)));
                    return;
                }
            }
            reservedMasks.addAll(requestState.resourceMasks);
        }

        RestRequestCompletion nestCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                // Frees exactly the list reserved above, so a failed chain leaves the masks open
                // for another reservation.
                synchronized (reservedMasks) {
                    reservedMasks.removeAll(requestState.resourceMasks);
                }
                request.fail(ex);
            }

            @Override
            public void completed(RestOperation operation) {
                request.complete();
            }
        };
        // Releases the reserved masks if any later step fails
        request.nestCompletion(nestCompletion);

        // Starts the four-step chain; each step calls the next from its completion, and a failure
        // at any step fails the request.
        getResourceGroups(request, requestState);
    }

    /**
     * Reads the local gossip state. With no peer group the item counts as owned and completion
     * succeeds at once; otherwise DevicePartitionWorkerHelper decides by uuid against the peer
     * group. If the gossip GET fails, the request fails directly and completion is never called.
     */
    private void checkRequestOwnership(final RestOperation request, final String uuid,
                                       final CompletionHandler<String> completion) {
        RestRequestCompletion gossipCompletion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }

            @Override
            public void completed(RestOperation operation) {
                GossipWorkerState gossipState = operation.getTypedBody(GossipWorkerState.class);

                if (gossipState.gossipPeerGroup == null) {
                    completion.completed(null);
                } else {
                    DevicePartitionWorkerHelper.checkItemOwnership(getServer(), uuid, gossipState.gossipPeerGroup,
                            completion);
                }
            }
        };
        RestOperation getGossip = RestOperation.create()
                .setUri(RestHelper.buildLocalUriSafe(getServer(), "shared/gossip"))
                .setCompletion(gossipCompletion);
        sendGet(getGossip);
    }

    /**
     * Step 1: Get resource groups
     */
    private void getResourceGroups(final RestOperation request, final MultiUserCoordinatorState requestState) {
        RestRequestCompletion getResourceGroupsCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                RoleResourceGroupCollection groups = operation.getTypedBody(RoleResourceGroupCollection.class);
                /* Step 2: Get roles */
                getRoles(request, requestState, groups.items);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to get resource groups: %s", ex.getMessage());
                // The full request body is logged only at finest level.
                getLogger().finestFmt("Request JSON: %s", request.getBodyAsString());
                request.fail(ex);
            }
        };
        RestOperation getResourceGroups = RestOperation.create().setUri(resourceGroupWorkerUri)
                .setCompletion(getResourceGroupsCompletion);
        sendGet(getResourceGroups);
    }

    /**
     * Step 2: Get roles
     */
    private void getRoles(final RestOperation request,
                          final MultiUserCoordinatorState requestState,
                          final List<RoleResourceGroupState> resources) {
        RestRequestCompletion getRolesCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                try {
                    RolesCollectionState roles = operation.getTypedBody(RolesCollectionState.class);

                    // Indexes groups by selfLink so each role's group references can be resolved;
                    // a null group list leaves the map empty, and roles keep only their own
                    // resources.
                    Map<URI, RoleResourceGroupState> resourceMap = new HashMap<URI, RoleResourceGroupState>();
                    if (null != resources) {
                        for (RoleResourceGroupState group : resources) {
                            resourceMap.put(group.selfLink, group);
                        }
                    }
                    // Merges each referenced group's resources into the role's own set in place,
                    // creating the set when the role had none. References to unknown groups, or to
                    // groups with no resources, are skipped. The result is the effective
                    // permissions used by the next two helpers.
                    for (RolesWorkerState role : roles.items) {
                        if (null != role.resourceGroupReferences) {
                            for (RestReference groupRef : role.resourceGroupReferences) {
                                RoleResourceGroupState group = resourceMap.get(groupRef.link);
                                if (null != group && group.resources != null) {
                                    if (null == role.resources) {
                                        role.resources = new HashSet<RoleResource>(group.resources);
                                    } else {
                                        role.resources.addAll(group.resources);
                                    }
                                }
                            }
                        }
                    }

                    // Both helpers throw on permission problems. The catch below turns that into a
                    // failed request before anything is posted, so no role or group is created.
                    RolesWorkerState editorRole = createEditorRole(request, roles, requestState);
                    Map<URI, RoleResourceGroupState> rolesToGroups = createResourceGroups(roles, requestState);

                    postEditorRole(request, requestState, editorRole, rolesToGroups);
                } catch (Exception ex) {
                    request.fail(ex);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to get roles: %s", ex.getMessage());
                getLogger().finestFmt("Request JSON: %s", request.getBodyAsString());
                request.fail(ex);
            }
        };
        RestOperation getRoles = RestOperation.create().setUri(rolesWorkerUri).setCompletion(getRolesCompletion);
        sendGet(getRoles);
    }

    /**
     * Step 3: Post editor role
     */
    private void postEditorRole(final RestOperation request, final MultiUserCoordinatorState requestState,
                                RolesWorkerState editorRole, final Map<URI, RoleResourceGroupState> rolesToGroups) {
        RestRequestCompletion postComplete = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                // The created role's selfLink is stored in the reservation; onDeleteCompleted
                // later uses it to remove the role.
                RolesWorkerState createdRole = operation.getTypedBody(RolesWorkerState.class);
                requestState.editorRoleReference = new RestReference(createdRole.selfLink);

                /* Step 4: Post resource groups */
                postResourceGroups(request, requestState, rolesToGroups);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().severeFmt("Failed to create the editor role: %s", ex.getMessage());
                request.fail(ex);
            }
        };
        RestOperation postEditorRole = RestOperation.create().setUri(rolesWorkerUri).setBody(editorRole)
                .setCompletion(postComplete);
        sendPost(postEditorRole);
    }

    /**
     * Step 4: Post resource groups
     */
    private void postResourceGroups(final RestOperation request, final MultiUserCoordinatorState requestState,
                                    final Map<URI, RoleResourceGroupState> rolesToGroups) {
        // A synchronized list, because group posts complete concurrently and each one appends its
        // reference.
        requestState.resourceGroupsReferences = Collections.synchronizedList(
                new LinkedList<RestReference>());
        if (rolesToGroups.isEmpty()) {
            // No role reads these masks, so no group is posted and nothing would complete the post
            completePost(request, false);
            return;
        }
        // Expects one result per role. completedAll runs once every group post and role patch has
        // finished, and fails the request with the first failure if there was any.
        RestRequestMultiCompletion multiCompletion = new RestRequestMultiCompletion(rolesToGroups.size()) {
            @Override
            protected void completedAll() {
                if (0 < this.getFailureCount()) {
                    request.fail(this.getFirstFailure());
                } else {
                    completePost(request, false);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger()
                        .severeFmt("Failed to create resource group and update role: %s", ex.getMessage());
                // Logs the failure, then passes it to failedPending; completedAll reports it
                // through getFirstFailure.
                failedPending(ex);
            }
        };
        // One group per role, all sent without waiting on each other; the map key is the role's
        // selfLink.
        for (Map.Entry<URI, RoleResourceGroupState> roleToGroup : rolesToGroups.entrySet()) {
            createResourceGroupAndRole(multiCompletion, requestState,
                    roleToGroup.getKey(),
                    roleToGroup.getValue());
        }
    }

    /**
     * Creates the resource group and adds the resource group to its role.
     */
    private void createResourceGroupAndRole(final RestRequestMultiCompletion completion,
                                            final MultiUserCoordinatorState requestState,
                                            final URI roleRef,
                                            final RoleResourceGroupState resourceGroup) {
        // Each branch ends the multi-completion exactly once: with the patch result, or here when
        // the group post fails, in which case no patch is sent.
        RestRequestCompletion groupPostComplete = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                RoleResourceGroupState group = operation.getTypedBody(RoleResourceGroupState.class);

                getLogger().fineFmt("Created resource group %s for role %s", group.selfLink.toString(), roleRef.toString());

                RestReference groupReference = new RestReference(group.selfLink);
                // The reference is stored before the role patch, so a group that was created but
                // never linked is still listed and later deleted.
                requestState.resourceGroupsReferences.add(groupReference);

                addResourceGroupToRole(completion, roleRef, groupReference);
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().warningFmt("Failed to create resource group: %s", ex.getMessage());
                completion.failed(ex, operation);
            }
        };
        RestOperation postGroup = RestOperation.create()
                .setUri(resourceGroupWorkerUri)
                .setBody(resourceGroup)
                .setCompletion(groupPostComplete);
        sendPost(postGroup);
    }

    /**
     * Adds the resource group to the role.
     */
    private void addResourceGroupToRole(final RestRequestMultiCompletion multiCompletion,
                                        final URI roleRef,
                                        final RestReference groupReference) {
        // The patch body is a role with only resourceGroupReferences set, holding the one new
        // group.
        RolesWorkerState role = new RolesWorkerState();
        role.resourceGroupReferences = new HashSet<RestReference>();
        role.resourceGroupReferences.add(groupReference);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                getLogger().fineFmt("Unable to update %s with resource group: %s", roleRef.toString(), RestHelper.throwableStackToString(ex));
                multiCompletion.failed(ex, operation);
            }

            @Override
            public void completed(RestOperation operation) {
                getLogger().fineFmt("Updated %s with resource group %s", roleRef.toString(), groupReference.link.toString());
                multiCompletion.completed(operation);
            }
        };

        // The role link is rewritten to this server's port before the patch is sent.
        RestOperation patchRole = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(roleRef, getServer().getPort()))
                .setBody(role)
                .setCompletion(completion);
        sendPatch(patchRole);
    }

    private void deleteResourceGroups(final RestOperation request, final MultiUserCoordinatorState state) {
        // With no groups recorded the request completes at once. Otherwise every group is deleted
        // without waiting on the others, and the request completes when completedAll runs;
        // failures are only logged and passed to the base failed.
        if (null == state.resourceGroupsReferences || state.resourceGroupsReferences.isEmpty()) {
            request.complete();
        } else {
            RestRequestMultiCompletion completion = new RestRequestMultiCompletion
                    (state.resourceGroupsReferences.size()) {
                @Override
                protected void completedAll() {
                    request.complete();
                }

                @Override
                public void failed(Exception ex, RestOperation operation) {
                    getLogger().warningFmt("Failed to delete resource group: %s", ex.getMessage());
                    super.failed(ex, operation);
                }
            };
            for (RestReference groupRef : state.resourceGroupsReferences) {
                RestOperation deleteGroup = RestOperation.create()
                        .setUri(RestHelper.makeLocalUri(groupRef.link, this.getServer().getPort()))
                        .setCompletion(completion);
                sendDelete(deleteGroup);
            }
        }
    }

    /**
     * Builds a role named after the reservation UUID that gives the reserving user, for each mask,
     * the access the caller already holds. It is marked for infrastructure use only.
     */
    private RolesWorkerState createEditorRole(final RestOperation request,
                                              final RolesCollectionState userRoles,
                                              final MultiUserCoordinatorState requestState) {
        getLogger().finest("Creating editor role.");
        RolesWorkerState editorRole = new RolesWorkerState();
        editorRole.resources = new LinkedHashSet<RoleResource>();
        editorRole.name = requestState.uuid.toString();
        editorRole.userReferences = new HashSet<RestReference>();
        editorRole.userReferences.add(requestState.userReference);

        //This is an infra role
        editorRole.properties = new HashMap<String, Object>();
        editorRole.properties.put("isInfrastructureUseOnly", true);

        // Only the first role named Administrator that has a user list is checked; the loop breaks
        // after it whether or not the caller is found. The caller is an admin if any of their
        // identity references is on that role.
        boolean isAdmin = false;
        for (RolesWorkerState userRole : userRoles.items) {
            if (null == userRole.userReferences || !"Administrator".equals(userRole.name)) {
                continue;
            }

            for (RestReference identityReference : request.getAuthIdentityReferences()) {
                if (userRole.userReferences.contains(identityReference)) {

                    // user is an admin, don't check resources
                    isAdmin = true;
                }
            }

            break;
        }

        if (isAdmin) {
            // Admins get every RestMethod on every mask; two masks give two entries per RestMethod
            // value.
            for (String resource : requestState.resourceMasks) {
                for (RestMethod restMethod : RestMethod.values()) {
                    RoleResource roleResource = new RoleResource(resource, restMethod);
                    editorRole.resources.add(roleResource);
                }
            }
        } else {
            // For non-admins, collects the resources of every role that lists any of the caller's
            // identities; these roles already include their groups' resources.
            Set<RoleResource> userResources = new HashSet<RoleResource>();
            for (RolesWorkerState userRole : userRoles.items) {
                if (null != userRole.userReferences && null != userRole.resources && !userRole.resources.isEmpty()) {
                    for (RestReference identityReference : request.getAuthIdentityReferences()) {
                        if (userRole.userReferences.contains(identityReference)) {
                            userResources.addAll(userRole.resources);
                            break;
                        }
                    }
                }
            }

            // Each mask keeps only the methods the caller is permitted; a caller with only GET on
            // a mask gets just a GET entry for it. A mask with no permitted method throws, which
            // fails the whole post.
            for (String resourceMask : requestState.resourceMasks) {
                boolean hasAnyPermissionForMask = false;
                for (RestMethod method : RestMethod.values()) {
                    boolean hasMethodForMask = RolesWorker.verifyResourceIsPermitted(resourceMask, method,
                            new TreeSet<RoleResource>(userResources));
                    if (hasMethodForMask) {
                        RoleResource resource = new RoleResource();
                        resource.restMethod = method;
                        resource.resourceMask = resourceMask;
                        editorRole.resources.add(resource);
                        hasAnyPermissionForMask = true;
                        getLogger().finestFmt("Adding resource to editor role: [%s] %s", resource.restMethod,
                                resource.resourceMask);
                    }
                }

                if (!hasAnyPermissionForMask) {
                    throw new IllegalArgumentException(String.format("User doesn't have existing permissions "
                            + "for %s", resourceMask));
                }
            }
        }

        return editorRole;
    }

    /**
     * Maps each role's selfLink to a new group that grants GET on every mask the role can read, so
     * existing readers keep read access through that group. A role that can write but not read a
     * mask throws. A role that reads none of the masks gets no entry, and the map may end up
     * empty.
     */
    private Map<URI, RoleResourceGroupState> createResourceGroups(RolesCollectionState roles, MultiUserCoordinatorState
            requestState) {
        Map<URI, RoleResourceGroupState> rolesToGroup = new HashMap<URI, RoleResourceGroupState>();
        for (RolesWorkerState role : roles.items) {
            for (String resourceMask : requestState.resourceMasks) {
                if (null != role.resources && hasReadPermission(role.resources, resourceMask)) {
                    RoleResourceGroupState group = rolesToGroup.get(role.selfLink);
                    if (null == group) {
                        group = new RoleResourceGroupState();
                        group.resources = new HashSet<RoleResource>();
                        rolesToGroup.put(role.selfLink, group);
                        // A random UUID gives each new group its own name.
                        group.name = UUID.randomUUID().toString();
                    }
                    RoleResource resource = new RoleResource();
                    resource.resourceMask = resourceMask;
                    resource.restMethod = RestMethod.GET;
                    getLogger().finestFmt("Creating GET group for resource role[%s]: %s",
                            role.name, resourceMask);
                    group.resources.add(resource);
                } else if (null != role.resources && hasUpdatePermission(role.resources, resourceMask)) {
                    throw new IllegalStateException("Resource has unexpected permissions and cannot be acquired, " +
                            "has write but not read: " + role.name + ": " + resourceMask);
                }
            }
        }

        return rolesToGroup;
    }

}
