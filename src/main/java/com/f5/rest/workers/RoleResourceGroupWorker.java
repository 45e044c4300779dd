package com.f5.rest.workers;

import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestServer;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps a map from each group's selfLink to its resources and has the roles worker rebuild after
 * every change to it.
 */
public class RoleResourceGroupWorker extends RestCollectionWorker
        <RoleResourceGroupState, RoleResourceGroupCollection>{
    private RolesWorker rolesWorker = null;

    public RoleResourceGroupWorker(RolesWorker rolesWorker) {
        super(RoleResourceGroupState.class, RoleResourceGroupCollection.class);
        this.rolesWorker = rolesWorker;
    }

    /**
     * Stores the state's own resources set, not a copy. Writes synchronize on the map.
     */
    private final HashMap<URI, Set<RoleResource>> refsToResourcesMap = new
        HashMap<URI, Set<RoleResource>>();

    /**
     * Populates global resource map with persisted collection items
     * @param server The server the worker is running on.
     */
    @Override
    public void onStart(RestServer server) throws Exception {
        // Full state is required so onStartCompleted receives every persisted item to load into
        // the map.
        this.setFullStateRequiredOnStart(true);
        completeStart(this.collectionClass);
    }

    /**
     * Invoked on worker start / load from persistence.
     *
     * @param state The restored state for the collection resource.
     * @param stateLoadEx Set if there was an error loading state.
     * @param availabilityEx Set if there was an error making the resource available.
     */
    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        RoleResourceGroupCollection collectionState = (RoleResourceGroupCollection)state;
        // The map is filled before super.onStartCompleted runs.
        addAllResourcesToMap(collectionState);
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
    }

    public Set<RoleResource> getRoleResourcesFromGroup(URI roleResourceLink) {
        // Returns null for a link with no stored group.
        synchronized (this.refsToResourcesMap) {
            return refsToResourcesMap.get(roleResourceLink);
        }
    }

    /**
     * Override base onGet to apply role
     * rule
     */
    @Override
    public void onGet(RestOperation request) {
        RestReference userRef = request.getAuthUserReference();
        List<RestReference> identityRefs = request.getAuthIdentityReferences();
        RestReference groupReference = null;
        String itemId = getItemIdFromRequest(request);
        URI publicWorkerUri = makePublicUri(getUri());
        // With no item id the check runs against the whole collection; otherwise it runs against
        // that item's public URI.
        if (itemId == null) {
            groupReference = new RestReference(publicWorkerUri);
        }
        else {
            groupReference = new RestReference(makePublicUri(
                    RestHelper.extendUriSafe(publicWorkerUri, itemId)));
        }

        if (this.rolesWorker.hasVisibilityToResourceGroup(userRef, identityRefs, groupReference)) {
            // User has visibility, so allow
            super.onGet(request);
        }
        else {
            String error = String.format("Authorization failed: userReference [%s] for uri [%s].",
                    userRef.link.toString(), request.getUri().toString());
            // A failed visibility check answers 401 and never reaches the base GET.
            request.setStatusCode(401);
            request.fail(new SecurityException(error));
        }
    }

    /**
     * Sub-class that handles POST operations for collection items.
     * @param request The request that invoked the onPost handler.
     */
    @Override
    public void onPost(RestOperation request) {
        // The Completed hooks below do not complete the request themselves; onRoleRebuildComplete
        // does that.
        completePost(request, true);
    }

    @Override
    public void onPostCompleted(RestOperation request) {
        addResourcesToMap(request);
    }

    @Override
    public void onPut(RestOperation request) {
        completePut(request, true);
    }

    @Override
    public void onPutCompleted(RestOperation request) {
        addResourcesToMap(request);
    }

    @Override
    public void onPatch(RestOperation request) {
        completePatch(request, true);
    }

    @Override
    public void onPatchCompleted(RestOperation request) {
        addResourcesToMap(request);
    }

    @Override
    public void onDelete(RestOperation request) {
        completeDelete(request, true);
    }

    @Override
    public void onDeleteCompleted(RestOperation request) {
        removeResourcesFromMap(request);
    }

    /**
     * Adds a list of target resources to an "item" map
     * @param request The original http request (post, put or patch)
     */
    private void addResourcesToMap(RestOperation request) {
        RoleResourceGroupState state = request.getTypedBody(RoleResourceGroupState.class);

        synchronized (this.refsToResourcesMap) {
            // A PUT or PATCH for an existing selfLink replaces its entry.
            this.refsToResourcesMap.put(state.selfLink, state.resources);
        }

        rolesWorker.rebuildRolesWithRef(state.selfLink, request);
    }

    /**
     * Adds a list of target resources to an "item" map
     * @param collection A collection state resource
     */
    private void addAllResourcesToMap(RoleResourceGroupCollection collection) {
        synchronized (this.refsToResourcesMap) {
            for (RoleResourceGroupState state : collection.items) {
                this.refsToResourcesMap.put(state.selfLink, state.resources);
            }
        }

        // Rebuilds all roles once after the whole collection is loaded, not once per item.
        rolesWorker.rebuildAllRoles();
    }

    /**
     * Removes a list of target resources from an "item" map
     * @param request The original http request (delete)
     */
    private void removeResourcesFromMap(RestOperation request) {
        // The delete body supplies the selfLink to drop; the roles using it are then rebuilt.
        RoleResourceGroupState state = request.getTypedBody(RoleResourceGroupState.class);
        synchronized (this.refsToResourcesMap) {
            this.refsToResourcesMap.remove(state.selfLink);
        }

        rolesWorker.rebuildRolesWithRef(state.selfLink, request);
    }

    /**
     * Completes the group write request that was passed to rebuildRolesWithRef.
     */
    public void onRoleRebuildComplete(RestOperation groupRequest) {
        groupRequest.complete();
    }
}
