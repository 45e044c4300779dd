/*
 * Answers POST requests that ask whether the caller's auth identities may use a list of resource
 * masks and REST methods, filling in isAllowed on each entry and returning the same state. Without
 * a deviceReference, each entry is checked against local roles through the roles worker. With a
 * deviceReference, the link must lie under the public device-groups path, and any admin identity
 * is granted everything. Otherwise the device is fetched and its group name is used to pick the
 * remote-resource entries that name that group and one of the caller's identities, whose resources
 * are pooled and matched. The remote path is an asynchronous chain, checkRemotePermissions to
 * findAndEvaluateRemoteRolePermissions to evaluatePermissions, where each step either fails or
 * completes the original request.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.RoleResource;
import com.f5.rest.workers.RoleResourceGroupState;
import com.f5.rest.workers.RolesWorker;
import com.f5.rest.workers.RolesWorkerState;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Effective permissions worker
 *
 */
public class EffectivePermissionsWorker extends RestWorker {

    /**
     * Source of both the per-identity permission test used for local checks and the admin test
     * used before any remote lookup; assigned once in the constructor.
     */
    private final RolesWorker rolesWorker;

    public EffectivePermissionsWorker(RolesWorker rolesWorker) {
        this.rolesWorker = rolesWorker;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // Set before super.onStart runs, so the base start already sees the worker as public.
        setPublic(true);
        super.onStart(server);
    }

    @Override
    protected void onPost(RestOperation request) {
        EffectivePermissionsState state = request.getTypedBody(EffectivePermissionsState.class);
        // Identities are checked first: with none there is nothing to evaluate any entry against.
        if (request.getAuthIdentityReferences().isEmpty()) {
            request.fail(new IllegalStateException("no identity references"));
            return;
        }

        // A null or empty list is rejected here, so every later loop over resourcePermissions has
        // at least one entry.
        if (state.resourcePermissions == null || state.resourcePermissions.isEmpty()) {
            request.fail(new IllegalStateException("resourcePermissions"));
            return;
        }

        // No device means local roles only, and the request is completed synchronously.
        if (state.deviceReference == null) {
            checkLocalPermissions(request, state);
            return;
        }

        // Anything that is not a path under the device-groups collection is rejected, including a
        // null link.
        if (!isDeviceGroupMemberReference(state.deviceReference.link)) {
            request.fail(new IllegalArgumentException("deviceReference"));
            return;
        }

        checkRemotePermissions(request, state);
    }

    /**
     * Normalizes the link, rejects a path that still holds a ".." segment and requires the public
     * device-groups path followed by a slash. For example, "a/../../b" normalizes to "../b" and is
     * refused, and the bare collection path fails because the slash after it is required.
     */
    private boolean isDeviceGroupMemberReference(URI link) {
        if (link == null) {
            return false;
        }
        String path = link.normalize().getPath();
        // getPath returns null for an opaque URI such as "mailto:x", which is treated as not a
        // member reference.
        if (path == null || Arrays.asList(path.split("/")).contains("..")) {
            return false;
        }
        String groupsPath = makePublicUri("shared/resolver/device-groups").getPath();
        return path.startsWith(groupsPath + "/");
    }

    /**
     * Fail the rest operation if any resource permission is not allowed
     *
     * @param request Rest operation
     * @param state The effective permissions state for the request
     * @param failRequest Flag for failing the rest request; or just returning the result
     * @return TRUE if any resource permission fails; otherwise FALSE
     */
    public static boolean hasFailedPermissions(RestOperation request, EffectivePermissionsState state,
            boolean failRequest) {

        // The message lists every identity, then every denied entry as a path and verb pair closed
        // by "----" (or NONE when all are allowed), then the device link if one was given.
        final StringBuilder errorMsg = new StringBuilder();
        boolean result = false;
        errorMsg.append("Failed permissions check for auth-identity references:").append("\r\n");

        for (RestReference principleReference : request.getAuthIdentityReferences()) {
            errorMsg.append(principleReference.link.toString()).append("\r\n");
        }

        errorMsg.append("Failed role-resource permissions:").append("\r\n");
        for (EffectivePermissionsState.RoleResourcePermission resourcePermission : state.resourcePermissions) {
            // Every denied entry is recorded, not just the first, and any single denial makes the
            // result true.
            if (!resourcePermission.isAllowed) {
                result = true;
                errorMsg.append("path=").append(resourcePermission.resource.resourceMask);
                errorMsg.append("\r\n");
                errorMsg.append("verb=").append(resourcePermission.resource.restMethod);
                errorMsg.append("\r\n");
                errorMsg.append("----");
                errorMsg.append("\r\n");
            }
        }

        if (!result) {
            errorMsg.append("NONE").append("\r\n");
        }

        if (state.deviceReference != null) {
            errorMsg.append("deviceReference=").append(state.deviceReference.link.toString());
        }

        // The request is failed with status 401 only when the caller asked for it and something
        // was denied; the boolean is returned either way.
        if (failRequest && result) {
            request.setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            request.fail(new SecurityException(errorMsg.toString()));
        }

        return result;
    }

    private void checkLocalPermissions(RestOperation request, EffectivePermissionsState state) {
        for (EffectivePermissionsState.RoleResourcePermission roleResourcePermission : state.resourcePermissions) {
            /*
             * Denied unless one of the identities is permitted
             */
            roleResourcePermission.isAllowed = false;
            // The break stops at the first identity that grants the entry, so later identities are
            // not consulted for it.
            for (RestReference principleReference : request.getAuthIdentityReferences()) {
                if (this.rolesWorker.evaluatePermission(principleReference,
                        roleResourcePermission.resource.resourceMask,
                        roleResourcePermission.resource.restMethod)) {
                    roleResourcePermission.isAllowed = true;
                    break;
                }
            }
        }

        // The caller's own state object goes back with isAllowed overwritten, so client-sent
        // isAllowed values never survive.
        request.setBody(state);
        request.complete();
    }

    private void checkRemotePermissions(RestOperation request, EffectivePermissionsState state) {
        /*
         * If one of the auth principals has an admin role, return success without
         * reference to the remote device.
         */
        for (RestReference principleRef : request.getAuthIdentityReferences()) {
            if (this.rolesWorker.hasAdminRole(principleRef)) {
                for (EffectivePermissionsState.RoleResourcePermission roleResourcePermission : state.resourcePermissions) {
                    roleResourcePermission.isAllowed = true;
                }

                request.setBody(state);
                request.complete();
                // Returning here keeps the device fetch below from also running and completing the
                // same request.
                return;
            }
        }

        /*
         * Get the remote device and its device group. Use the group on the local device to
         * merge roles for comparison
         */
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }

            @Override
            public void completed(RestOperation operation) {
                // The group reference is built with makePublicUri in the same form that
                // isDeviceGroupMemberReference checks, and it is later looked up with contains in
                // each remote entry's deviceGroupReferences.
                RestDeviceResolverDeviceState deviceState = operation
                        .getTypedBody(RestDeviceResolverDeviceState.class);
                RestReference deviceGroupReference = new RestReference(makePublicUri(
                        RestHelper.buildUriPath("shared/resolver/device-groups",
                                deviceState.groupName)));
                findAndEvaluateRemoteRolePermissions(request, state, deviceGroupReference);
            }
        };
        // The device GET is a clone of the incoming operation retargeted at the device link, made
        // a local authorized URI on this server's port.
        RestOperation getDevice = (RestOperation) request.clone();
        getDevice.setUri(RestHelper.makeAuthorizedLocalUri(state.deviceReference.link,
                getServer().getPort()))
                .setCompletion(completion);
        sendGet(getDevice);
    }

    /**
     * Remote resources state with the role and resource group references expanded
     */
    class RemoteResourcesStateExpanded extends RestWorkerState {
        /**
         * The $expand query fills roleReference with the full role state, so its userReferences
         * can be searched, and fills resourceGroupReferences with group states whose resources are
         * pooled; deviceGroupReferences stay plain references.
         */
        public RolesWorkerState roleReference;
        public List<RestReference> deviceGroupReferences;
        public List<RoleResourceGroupState> resourceGroupReferences;
    }

    /**
     * Collection of expanded remote resources states
     */
    class RemoteResourcesCollectionStateExpanded extends CollectionState<RemoteResourcesStateExpanded> {
    }

    /**
     * Finds remote roles that match a device group, then evaluate the remote role permissions.
     *
     * The remote expanded roles are used to build a list of remote role resources; which
     * are then compared against permissions on the requesting identity.
     *
     * @param request Rest operation
     * @param state The effective permissions state for the request
     * @param deviceGroupReference The device group reference
     */
    private void findAndEvaluateRemoteRolePermissions(RestOperation request,
            EffectivePermissionsState state, RestReference deviceGroupReference) {
        // Failures anywhere in the fetch fail the original request; success builds the resource
        // pool and hands it to evaluatePermissions.
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void failed(Exception ex, RestOperation operation) {
                request.fail(ex);
            }

            @Override
            public void completed(RestOperation operation) {
                RemoteResourcesCollectionStateExpanded collection = operation
                        .getTypedBody(RemoteResourcesCollectionStateExpanded.class);

                // The TreeSet drops duplicate resources when several matching entries share
                // resource groups; if nothing matches, the set stays empty and the evaluation runs
                // against no resources.
                TreeSet<RoleResource> remoteRoleResources = new TreeSet<RoleResource>();
                for (RemoteResourcesStateExpanded remoteResources : collection.items) {
                    if (remoteResources.deviceGroupReferences.contains(deviceGroupReference)) {
                        for (RestReference principleRef : request.getAuthIdentityReferences()) {
                            // Only one identity needs to be listed on the role; the break keeps a
                            // second matching identity from adding the same resources again.
                            if (remoteResources.roleReference.userReferences.contains(principleRef)) {
                                for (RoleResourceGroupState resourceGroup : remoteResources.resourceGroupReferences) {
                                    remoteRoleResources.addAll(resourceGroup.resources);
                                }
                                break;
                            }
                        }
                    }
                }

                evaluatePermissions(request, state, remoteRoleResources);
            }
        };

        // Without this $expand value the response would not hold the nested role and
        // resource-group states that RemoteResourcesStateExpanded reads.
        URI uri = RestHelper.buildUriWithQuerySafe(makeLocalUri(RemoteResourcesWorker.WORKER_URI_PATH),
                "$expand", "roleReference,resourceGroupReferences");
        // Unlike the device fetch, this is a fresh operation rather than a clone of the caller's
        // request.
        RestOperation getRemoteRoles = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion);
        sendGet(getRemoteRoles);
    }

    private void evaluatePermissions(RestOperation request, EffectivePermissionsState state,
            TreeSet<RoleResource> roleResources) {

        for (EffectivePermissionsState.RoleResourcePermission roleResourcePermission : state.resourcePermissions) {
            // Each entry is decided only by the pooled remote resources, overwriting whatever
            // isAllowed held before.
            roleResourcePermission.isAllowed = RolesWorker.verifyResourceIsPermitted(
                    roleResourcePermission.resource.resourceMask,
                    roleResourcePermission.resource.restMethod,
                    roleResources);
        }

        request.setBody(state);
        request.complete();
    }
}
