/*
 * Finishes a GET on a collection once its items are loaded, and writes the result into the
 * original request. When fine-grained permissions apply, the item paths are first posted to the
 * effective-permissions worker and items the user may not GET are removed. selectCollectionItems
 * then copies the body into the request, optionally expands and applies $select, and completes the
 * request. A load failure fails the request with failedStatusCode, which is 400 unless the
 * constructor gives another value.
 */
package com.f5.rest.common;

import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.RoleResource;
import com.f5.rest.workers.RolesWorker;
import com.f5.rest.workers.authz.EffectivePermissionsState;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Performs common processing for the results portion of GET on a collection.
 *
 */

class RestCollectionItemsLoadedCompletion extends RestRequestCompletion {
    public final RestOperation request;
    /**
     * When null the whole collection was requested, so the collection state is merged into the
     * response in selectCollectionItems.
     */
    public String itemId;
    int failedStatusCode;
    boolean isSpecificGenerationQuery = false;
    public RestCollectionWorker worker;

    public RestCollectionItemsLoadedCompletion(RestOperation request,
                                               String itemId,
                                               RestCollectionWorker worker) {
        this(request, itemId, 400, worker);
    }

    public RestCollectionItemsLoadedCompletion(RestOperation request,
                                               String itemId,
                                               int failedStatusCode,
                                               RestCollectionWorker worker) {
        this.request = request;
        this.itemId = itemId;
        this.failedStatusCode = failedStatusCode;
        this.worker = worker;
    }

    public void setIsSpecificGenerationQuery(boolean isSpecificGenerationQuery) {
        this.isSpecificGenerationQuery = isSpecificGenerationQuery;
    }

    @Override
    public void completed(RestOperation loadRequest) {
        // if fine-grained authorization is enabled, then filter results based on the permissions the user has
        RestReference userReference = request.getAuthUserReference();
        // Filtering is skipped when there is no authenticated user link or the user is the default
        // admin, matched by link path.
        if (worker.hasFineGrainedPermissions()
                && userReference != null
                && userReference.link != null
                && !RolesWorker.getDefaultAdminReference().link.getPath().equals(userReference.link.getPath())) {

            checkFineGrainedPermissions(loadRequest, new RestRequestCompletion() {
                @Override
                public void completed (RestOperation operation) {
                    selectCollectionItems(loadRequest);
                }

                @Override
                public void failed (Exception ex, RestOperation operation) {
                    // if the check failed, fail the request
                    request.fail(ex);
                }
            });
        } else {
            selectCollectionItems(loadRequest);
        }

    }

    @Override
    public void failed(Exception ex, RestOperation loadRequest) {
        request.setStatusCode(failedStatusCode);
        request.fail(ex);
    }

    /**
     * A $select value containing "rcwNaturalKeys" anywhere, for example "name,rcwNaturalKeys",
     * goes to the natural-key selection; any other $select goes to the plain field selection.
     */
    void processSelect(Map<String, String> requestParameters) {
        if (requestParameters.containsKey("$select")) {
            if (requestParameters.get("$select").contains("rcwNaturalKeys")) {
                RestWorkerHelperIndexing.doKeysSelect(request, worker);
            } else {
                RestWorkerHelperIndexing.doSelect(request);
            }
        }
    }

    /**
     * Asks for GET permission on each item's normalized selfLink path. The POST is a clone of the
     * request with a new body, URI and completion, so the request itself stays unchanged. A null
     * or empty item list completes at once with a null operation.
     */
    private void checkFineGrainedPermissions(final RestOperation loadRequest, final RestRequestCompletion completion) {
        EffectivePermissionsState permissions = new EffectivePermissionsState();
        final CollectionState<? extends RestWorkerState> state = (CollectionState<? extends RestWorkerState>) loadRequest.getTypedBody(worker.collectionClass);

        if (state != null && state.items != null && !state.items.isEmpty()) {
            for (RestWorkerState item : state.items) {
                permissions.resourcePermissions.add(
                        new EffectivePermissionsState.RoleResourcePermission(
                                new RoleResource(RestHelper.normalizeUriPath(item.selfLink.getPath()),
                                        RestOperation.RestMethod.GET)));
            }

            RestOperation op = ((RestOperation)request.clone()).setBody(permissions)
                    .setUri(worker.makeLocalUri(WellKnownPorts.AUTHZ_EFFECTIVE_PERMISSIONS_WORKER_URI_PATH))
                    .setCompletion(new RestRequestCompletion() {
                        @Override
                        public void completed(RestOperation operation) {
                            filterByFineGrainedPermissions(state, operation.getTypedBody(EffectivePermissionsState.class));
                            // The filtered state is written back so selectCollectionItems builds
                            // the response from the remaining items only.
                            loadRequest.setBody(state);
                            completion.completed(operation);
                        }

                        @Override
                        public void failed(Exception ex, RestOperation operation) {
                            completion.failed(ex, operation);
                        }
                    });

            worker.sendPost(op);
        } else { //nothing to check
            completion.completed(null);
        }
    }

    /**
     * Filters using whichever set is smaller. Example: allowed {a} and denied {b, c} means the
     * allowed set is smaller, so only a is kept, and items in neither set are removed too. When
     * the sets are the same size the denied set is used, so only denied items are removed and
     * unlisted ones stay.
     */
    private void filterByFineGrainedPermissions(CollectionState<? extends RestWorkerState> state,
                                                EffectivePermissionsState permissions) {
        TreeSet<String> enabledPermissions = new TreeSet<String>();
        TreeSet<String> deniedPermissions = new TreeSet<String>();

        // build up sets specifying which resource URIs are enabled or denied
        for (EffectivePermissionsState.RoleResourcePermission permission : permissions.resourcePermissions) {
            if (permission.isAllowed) {
                enabledPermissions.add(permission.resource.resourceMask);
            } else {
                deniedPermissions.add(permission.resource.resourceMask);
            }
        }

        // remove from the smaller set, i.e., if the "allow" permissions are fewer, then remove
        // everything else from the items list; and vice-versa for "deny" permissions
        boolean isEnabledLesser = enabledPermissions.size() < deniedPermissions.size();
        TreeSet<String> lesser = isEnabledLesser ? enabledPermissions : deniedPermissions;
        for (Iterator<? extends RestWorkerState> it = state.items.iterator(); it.hasNext(); ) {
            RestWorkerState item = it.next();
            boolean isInLesser = lesser.contains(RestHelper.normalizeUriPath(item.selfLink.getPath()));
            if ((isInLesser && !isEnabledLesser) || (!isInLesser && isEnabledLesser)) {
                it.remove();
            }
        }
    }

    /**
     * Completion happens exactly once on each path: the expand path completes or fails inside its
     * handler, while the other path returns after failing so complete is not reached.
     */
    private void selectCollectionItems(final RestOperation loadRequest) {
        worker.setGetCollectionBody(request, loadRequest);
        final Map<String, String> requestParameters = request.getParameters();
        // Captured so the anonymous handler below can reach this completion's request.
        RestCollectionItemsLoadedCompletion outer = this;

        if (requestParameters.containsKey("$expand") || requestParameters.containsKey("expandAllWithKeys")) {
            RestWorkerHelperIndexing.doExpand(request, new CompletionHandler<Void>() {

                @Override
                public void completed(Void v) {
                    try {
                        processSelect(requestParameters);
                        outer.request.complete();
                    } catch (Exception e) {
                        // An exception from selection or completion is routed to the handler's own
                        // failed method, which fails the original request.
                        failed(e, null);
                    }
                }

                @Override
                public void failed(Exception ex, Void v) {
                    outer.request.fail(ex);
                }
            }, worker);

        } else {
            try {
                processSelect(requestParameters);
                if (itemId == null) {
                    RestWorkerHelperIndexing.mergeCollectionStateWithItems(request, worker.state);
                }
            } catch (Exception e) {
                request.fail(e);
                return;
            }
            request.complete();
        }
    }
}
