/*
 * Wraps the completion of a GET on a report task or report result collection so that
 * non-administrators see only items they own. When that GET completes, it sends a second GET for
 * the local Administrator role and checks whether the requesting user's URI is among the role's
 * user references. For non-admins it either narrows a collection body to the user's items or fails
 * a single item they don't own. The outcome reaches the original completion through a clone of the
 * first operation, and failures of either GET are forwarded unchanged.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.CollectionState;
import com.f5.rest.workers.RolesWorkerState;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class AvrOnGetAuthzCompletion extends RestRequestCompletion {

    /**
     * The caller's original completion; each path calls either its completed method with the
     * filtered copy or its failed method, never both.
     */
    private final RestRequestCompletion postCompletion;
    /**
     * Compared as an exact string against role user links and item owner links, so it must be
     * formatted the same way as those links.
     */
    private final String requestingUserURI;
    /**
     * Used only to build the local URI of the authorization roles worker.
     */
    private final RestServer hostingServer;
    /**
     * Picks how the body is parsed: true means task items owned through userReference, false means
     * result items owned through creatorUserReference.
     */
    private boolean isGenerateReportTCW = false;

    public AvrOnGetAuthzCompletion(
            RestServer hostingServer,
            RestRequestCompletion postCompletion,
            String requestingUserURI,
            boolean isGenerateReportTCW) {
        this.postCompletion = postCompletion;
        this.requestingUserURI = requestingUserURI;
        this.isGenerateReportTCW = isGenerateReportTCW;
        this.hostingServer = hostingServer;
    }

    @Override
    public void failed(Exception ex, RestOperation getTaskOperation) {
        this.postCompletion.failed(ex, getTaskOperation);
    }

    @Override
    public void completed(final RestOperation getTaskOperation) {
        // The Administrator role is fetched again on every GET; nothing is cached between
        // requests.
        URI adminUri = RestHelper.buildLocalUriSafe(
                this.hostingServer,
                WellKnownPorts.AUTHZ_ROLES_WORKER_URI_PATH,
                "Administrator");

        // The role request is built here and only sent at the end of completed, so the whole
        // filtering step runs inside this anonymous completion.
        RestOperation getUserRole = RestOperation.create()
                .setUri(adminUri)
                .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void failed(Exception ex, RestOperation getAuthUserOperation) {
                        // A failed role lookup fails the caller's request; the task body is never
                        // returned in that case.
                        AvrOnGetAuthzCompletion.this.postCompletion.failed(ex, getAuthUserOperation);
                    }

                    @Override
                    public void completed(RestOperation getAuthUserOperation) {
                        // All filtering and the final completed call use this clone, not
                        // getTaskOperation itself.
                        RestOperation getTaskOperationCopy = (RestOperation) getTaskOperation.clone();
                        // Administrators skip filtering and receive the body as it came back.
                        if (!getIsAdmin(getAuthUserOperation)) {
                            // A false return means failed has already been reported, so returning
                            // here keeps completed from also running.
                            if (AvrOnGetAuthzCompletion.this.isGenerateReportTCW) {
                                if (!generateReportTaskDoAuthFilterForNonAdmin(getAuthUserOperation,
                                        getTaskOperationCopy)) {
                                    return;
                                }
                            } else if (
                                    !AvrOnGetAuthzCompletion.this.isGenerateReportTCW
                                            && !reportResultDoAuthFilterForNonAdmin(getAuthUserOperation,
                                            getTaskOperationCopy)) {
                                return;
                            }

                        }
                        AvrOnGetAuthzCompletion.this.postCompletion.completed(getTaskOperationCopy);
                    }

                    // A body with a non-null items list is narrowed to the requester's items; with
                    // items owned by A, B and A and requester A, two remain, and an empty result
                    // still succeeds. Any other body is read as one task, and a task owned by
                    // someone else fails with a SecurityException. Returns false only after that
                    // failure is reported.
                    private boolean generateReportTaskDoAuthFilterForNonAdmin(
                            RestOperation getAuthUserOperation,
                            RestOperation getTaskOperationCopy) {

                        CollectionState<AvrGenerateReportTaskItemState> returnedState =
                                (CollectionState<AvrGenerateReportTaskItemState>) getTaskOperationCopy
                                        .getBody(AvrGenerateReportTaskCollectionWorker.AvrReportTaskCollectionState.class);

                        //in case of collection, filter the responses
                        if (returnedState != null && (returnedState.items) != null) {
                            List<AvrGenerateReportTaskItemState> myItems =
                                    new ArrayList<AvrGenerateReportTaskItemState>(0);
                            for (AvrGenerateReportTaskItemState item : returnedState.items) {
                                if (item.userReference.link.toString()
                                        .equals(AvrOnGetAuthzCompletion.this.requestingUserURI)) {
                                    myItems.add(item);
                                }
                            }
                            // The same collection object is reused with its items replaced, then
                            // written back into the copy's body.
                            returnedState.items = myItems;
                            getTaskOperationCopy.setBody(returnedState);
                        } else {
                            AvrGenerateReportTaskItemState singleItemState =
                                    (AvrGenerateReportTaskItemState) getTaskOperationCopy
                                            .getBody(AvrGenerateReportTaskItemState.class);
                            if (!singleItemState.userReference.link.toString()
                                    .equals(AvrOnGetAuthzCompletion.this.requestingUserURI)) {
                                // The failure is reported against the role lookup operation, not
                                // the task operation.
                                AvrOnGetAuthzCompletion.this.postCompletion.failed(
                                        new SecurityException("Authorization failed"),
                                        getAuthUserOperation);
                                return false;
                            }
                        }
                        return true;
                    }

                    // Same rules as the task filter, but ownership is read from each result item's
                    // creatorUserReference.
                    private boolean reportResultDoAuthFilterForNonAdmin(
                            RestOperation getAuthUserOperation,
                            RestOperation getTaskOperationCopy) {

                        CollectionState<AvrReportResultItemState> returnedState =
                                (CollectionState<AvrReportResultItemState>) getTaskOperationCopy
                                        .getBody(AvrReportResultCollectionWorker.AvrReportResultCollectionState.class);

                        if (returnedState != null && (returnedState.items) != null) {
                            List<AvrReportResultItemState> myItems =
                                    new ArrayList<AvrReportResultItemState>(0);
                            for (AvrReportResultItemState item : returnedState.items) {
                                if (item.creatorUserReference.link.toString()
                                        .equals(AvrOnGetAuthzCompletion.this.requestingUserURI)) {
                                    myItems.add(item);
                                }
                            }
                            returnedState.items = myItems;
                            getTaskOperationCopy.setBody(returnedState);
                        } else {
                            AvrReportResultItemState singleItemState =
                                    (AvrReportResultItemState) getTaskOperationCopy
                                            .getBody(AvrReportResultItemState.class);
                            if (!singleItemState.creatorUserReference.link.toString()
                                    .equals(AvrOnGetAuthzCompletion.this.requestingUserURI)) {
                                AvrOnGetAuthzCompletion.this.postCompletion.failed(
                                        new SecurityException("Authorization failed"),
                                        getAuthUserOperation);
                                return false;
                            }
                        }
                        return true;
                    }

                    // True only when the requester's URI exactly matches one of the Administrator
                    // role's user references; any other role counts as non-admin.
                    private boolean getIsAdmin(RestOperation getAuthUserOperation) {
                        boolean isAdmin = false;

                        RolesWorkerState administratorRole = getAuthUserOperation.getBody(RolesWorkerState.class);

                        for (RestReference user : administratorRole.userReferences) {
                            if (user.link.toString().equals(AvrOnGetAuthzCompletion.this.requestingUserURI)) {
                                isAdmin = true;
                                break;
                            }
                        }

                        return isAdmin;

                    }
                });

        //passing new GET operation
        RestRequestSender.sendGet(getUserRole);
    }
}
