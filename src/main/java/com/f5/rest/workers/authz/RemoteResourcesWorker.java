/*
 * Keeps a replicated collection whose items tie one role to optional lists of resource groups and
 * device groups. On POST or PUT, every referenced item is fetched in one batch and its kind is
 * checked, and only then does the base collection handler store the item. Once started, the worker
 * subscribes to the three referenced collections. On a DELETE notification it reads its own
 * collection, then deletes items tied to a deleted role or removes a deleted group's reference and
 * PUTs the item back.
 */
package com.f5.rest.workers.authz;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestMultiRequestSender;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.DeviceGroupState;
import com.f5.rest.workers.RoleResourceGroupState;
import com.f5.rest.workers.RolesWorkerState;

import java.net.URI;

/*
 * RemoteResourcesWorker is responsible for managing the relationships between:
 *  - roles
 *  - device groups
 *  - resource groups.
 */
public class RemoteResourcesWorker extends RestCollectionWorker<RemoteResourcesState, RemoteResourcesCollectionState> {

    /**
     * Public path of this collection, built from the shared authz prefix.
     */
    public static final String WORKER_URI_PATH = RestHelper.buildUriPath("shared/authz", "remote-resources");

    public RemoteResourcesWorker() {
        super(RemoteResourcesState.class, RemoteResourcesCollectionState.class);
    }

    /**
     * Each of these three kinds is compared with the kind field of a fetched reference in
     * makeBatchComplete, so a link into the wrong collection fails validation.
     */
    private final String deviceGroupKind = RestHelper.makeKind("shared/resolver/device-groups", DeviceGroupState.class);
    private final String resourceGroupKind = RestHelper.makeKind(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH,
            RoleResourceGroupState.class);
    private final String roleKind = RestHelper.makeKind(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH, RolesWorkerState.class);

    @Override
    public void onStart(RestServer server) throws Exception {
        setReplicated(true);
        // The same three collection URIs are later subscribed to in onStartCompleted and matched
        // by path in the isXxxRef checks.
        super.completeStart(RemoteResourcesCollectionState.class,
                buildLocalUri("shared/resolver/device-groups"),
                buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH),
                buildLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH));
    }

    @Override
    protected void onStartCompleted(Object state, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        // One completion serves all three subscriptions; only DELETE notifications act, and any
        // other method is ignored.
        RestRequestCompletion notify = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOperation) {
                if (RestOperation.RestMethod.DELETE.equals(restOperation.getMethod())) {
                    updateResourcesForDelete(restOperation);
                }
            }

            @Override
            public void failed(Exception e, RestOperation restOperation) {
                getLogger().severe("Notification failed: " + e.getMessage());
            }
        };

        RestOperation subscribeGroups = RestOperation.create().setUri(
                buildLocalUri("shared/resolver/device-groups"));
        RestRequestSender.sendPostForSubscription(subscribeGroups, getServer(), notify);

        RestOperation subscribeRoles = RestOperation.create().setUri(
                buildLocalUri(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH));
        RestRequestSender.sendPostForSubscription(subscribeRoles, getServer(), notify);

        RestOperation subscribeResourceGroups =
                RestOperation.create()
                        .setUri(buildLocalUri(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH));
        RestRequestSender.sendPostForSubscription(subscribeResourceGroups, getServer(), notify);

        // The subscription posts are asynchronous, so this runs once they are sent, not when they
        // complete; later notifications arrive through notify.
        super.onStartCompleted(state, stateLoadEx, availabilityEx);
    }

    private void updateResourcesForDelete(RestOperation deleteNotify) {

        getLogger().finest("Notify: item delete: " + deleteNotify.getUri());
        // Only the deleted item's selfLink is used, so the body is read as the generic state type
        // whatever collection sent it.
        RestWorkerState deletedItem = deleteNotify.getTypedBody(RestWorkerState.class);

        final URI deletedUri = deletedItem.selfLink;

        // The live collection is read first so the cascade works on the current items, not on a
        // cached copy.
        RestRequestCompletion getState = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOperation) {
                RemoteResourcesCollectionState state =
                        restOperation.getTypedBody(RemoteResourcesCollectionState.class);

                // With no items, nothing can reference the deleted element.
                if (null == state.items) {
                    return;
                }

                // The checks are substring matches on the path and the first hit wins; for
                // example, a selfLink whose path holds the roles path goes to handleRoleDelete.
                if (isRoleRef(deletedUri)) {
                    handleRoleDelete(deletedUri, state);
                } else if (isResourceGroupRef(deletedUri)) {
                    handleResourceGroupDelete(deletedUri, state);
                } else if (isDeviceGroupRef(deletedUri)) {
                    handleDeviceGroupDelete(deletedUri, state);
                } else {
                    getLogger().warning("Got unexpected notification:" + deleteNotify.getUri());
                }
            }

            @Override
            public void failed(Exception e, RestOperation restOperation) {

            }
        };

        // GET on this worker's own URI returns the whole collection, which the completion above
        // then scans.
        sendGet(RestOperation.create().setUri(getUri()).setCompletion(getState));
    }

    @Override
    public void onPost(final RestOperation request) {
        // The body is parsed here only for validation; the base onPost reads the request again
        // when storing.
        RemoteResourcesState state = request.getTypedBody(RemoteResourcesState.class);

        // The base handler runs only after every reference resolves with its expected kind; any
        // failure fails the original request instead.
        validateReferences(state, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOperation) {
                // Qualified super call, since a plain super here would refer to the anonymous
                // completion class.
                RemoteResourcesWorker.super.onPost(request);
            }

            @Override
            public void failed(Exception e, RestOperation restOperation) {
                request.fail(e);
            }
        });
    }

    @Override
    public void onPut(final RestOperation request) {
        // Same flow as onPost: validate all references, then hand the untouched request to the
        // base PUT handler.
        RemoteResourcesState state = request.getTypedBody(RemoteResourcesState.class);

        validateReferences(state, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOperation) {
                RemoteResourcesWorker.super.onPut(request);
            }

            @Override
            public void failed(Exception e, RestOperation restOperation) {
                request.fail(e);
            }
        });
    }

    /**
     * Sends one GET per reference: the role is required, and both group lists are optional.
     * onValidate gets completed once every GET passes, or failed with the batch's error.
     */
    private void validateReferences(RemoteResourcesState state, RestRequestCompletion onValidate) {

        // The batch handler turns the overall result into a call on onValidate with an empty
        // operation, since callers only use the success or failure.
        RestMultiRequestSender batchSender =
                RestMultiRequestSender.create(new CompletionHandler<Void>() {
                    @Override
                    public void completed(Void aVoid) {
                        onValidate.completed(RestOperation.create());
                    }

                    @Override
                    public void failed(Exception e, Void aVoid) {
                        onValidate.failed(e, RestOperation.create());
                    }
                }, getLogger());

        //add the requests for each
        if (null == state.roleReference) {
            // Fails before any GET is added, and the return keeps the batch from starting.
            onValidate.failed(new Exception("roleReference is required."), RestOperation.create());
            return;
        }
        // makeLocalUri turns the stored public link into a local URI, so the check GET stays on
        // this server.
        batchSender.add(RestOperation.create().setMethod(RestOperation.RestMethod.GET).setUri(
                makeLocalUri(state.roleReference.link)).setCompletion(
                makeBatchComplete(batchSender, roleKind)));

        // A null list is skipped and an empty list adds no requests, so a body with only a
        // roleReference sends one GET.
        if (null != state.resourceGroupReferences) {
            for (RestReference resourceRef : state.resourceGroupReferences) {
                batchSender.add(RestOperation.create().setMethod(RestOperation.RestMethod.GET).setUri(
                        makeLocalUri(resourceRef.link)).setCompletion(
                        makeBatchComplete(batchSender, resourceGroupKind)));
            }
        }
        if (null != state.deviceGroupReferences) {
            for (RestReference deviceGroupRef : state.deviceGroupReferences) {
                batchSender.add(RestOperation.create().setMethod(RestOperation.RestMethod.GET).setUri(
                        makeLocalUri(deviceGroupRef.link)).setCompletion(
                        makeBatchComplete(batchSender, deviceGroupKind)));
            }
        }

        //kick off the batch
        batchSender.start();
    }

    /**
     * Builds the per-request completion for one reference. For example, a resource group list
     * entry that links to a role returns roleKind, which differs from resourceGroupKind, so the
     * batch fails with a message naming the expected kind.
     */
    private RestRequestCompletion makeBatchComplete(final RestMultiRequestSender batchSender,
                                                    final String expectedKind) {
        return new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOperation) {
                RestWorkerState state = restOperation.getTypedBody(RestWorkerState.class);
                // A missing kind on the fetched item also fails here, because the comparison is
                // made on the expected kind.
                if (expectedKind.equals(state.kind)) {
                    batchSender.completed(restOperation);
                } else {
                    batchSender.failed(new Exception("Reference was not expected type [" + expectedKind + "]: "
                            + state.kind), restOperation);
                }
            }

            @Override
            public void failed(Exception e, RestOperation restOperation) {
                batchSender.failed(e, restOperation);
            }
        };
    }

    /**
     * Substring test, so any path that holds the roles path counts as a role reference.
     */
    private boolean isRoleRef(URI reference) {
        return reference.getPath().contains(WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH);
    }

    private boolean isDeviceGroupRef(URI reference) {
        return reference.getPath().contains("shared/resolver/device-groups");
    }

    private boolean isResourceGroupRef(URI reference) {
        return reference.getPath().contains(WellKnownPorts.AUTHZ_RESOURCE_GROUPS_WORKER_URI_PATH);
    }

    // Cascading delete for role
    private void handleRoleDelete(URI roleUri, RemoteResourcesCollectionState state) {
        // Every item whose role link equals the deleted URI is deleted, so one role delete can
        // remove several items.
        for (RemoteResourcesState item : state.items) {
            if (item.roleReference.link.equals(roleUri)) {
                getLogger().fineFmt("Role deleted %s, deleting related remote resource %s",
                        roleUri, item.selfLink);
                sendDelete(RestOperation.create().setUri(makeLocalUri(item.selfLink)));
            }
        }
    }

    // Remove the device group reference from the remote resource if a device group is deleted
    private void handleDeviceGroupDelete(URI groupUri, RemoteResourcesCollectionState state) {
        // For each item, at most one matching device group reference is removed, and the whole
        // item is PUT back.
        for (RemoteResourcesState item : state.items) {
            if (null != item.deviceGroupReferences) {
                for (com.f5.rest.common.RestReference ref : item.deviceGroupReferences) {
                    if (ref.link.equals(groupUri)) {
                        getLogger().fineFmt(
                                "Device group deleted %s, removing reference from remote resource %s",
                                groupUri, item.selfLink);
                        // The break right after this remove ends the loop, so iteration does not
                        // continue over the list it just changed.
                        item.deviceGroupReferences.remove(ref);
                        // The PUT carries the full item with its remaining references to the
                        // item's own local URI.
                        sendPut(RestOperation.create().setBody(item).setUri(
                                makeLocalUri(item.selfLink)));
                        break;
                    }
                }
            }
        }
    }

    // Remove the resource group reference from the remote resource if a resource group is deleted
    private void handleResourceGroupDelete(URI groupUri, RemoteResourcesCollectionState state) {
        // Same pattern as the device group case, applied to resource group references.
        for (RemoteResourcesState item : state.items) {
            if (null != item.resourceGroupReferences) {
                for (com.f5.rest.common.RestReference ref : item.resourceGroupReferences) {
                    if (ref.link.equals(groupUri)) {
                        getLogger().fineFmt(
                                "Resource group deleted %s, removing reference from remote resource %s",
                                groupUri, item.selfLink);
                        item.resourceGroupReferences.remove(ref);
                        sendPut(RestOperation.create().setBody(item).setUri(
                                makeLocalUri(item.selfLink)));
                        break;
                    }
                }
            }
        }
    }
}
