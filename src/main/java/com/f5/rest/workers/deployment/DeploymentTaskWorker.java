/*
 * Runs one deployment as a chain of stages, where each step ends in a PATCH the worker sends to
 * itself. onPost validates the body, sets the stage to NEW and calls processNextStep. Each stage
 * either starts asynchronous work or patches the next stage, and onPatch stores that stage and
 * calls processNextStep again until COMPLETED or FAILED, when finish reports the status and
 * unregisters the worker. The snapshot, difference, distribute and pre/post stages post items to
 * other workers, subscribe to their notifications and act only on the items whose self links they
 * recorded. deviceIpMap, filled in the device stage, yields one difference and one distribute post
 * per device.
 */
package com.f5.rest.workers.deployment;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestMultiRequestSender;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.deployment.DeploymentTaskItemState.DeployTaskWorkerState;
import com.f5.rest.workers.difference.DifferenceParameters;
import com.f5.rest.workers.difference.DifferenceTaskCollectionWorker;
import com.f5.rest.workers.difference.DifferenceTaskInputState;
import com.f5.rest.workers.difference.DifferenceTaskItemState;
import com.f5.rest.workers.distribute.DistributeParameter;
import com.f5.rest.workers.distribute.DistributeTaskCollectionWorker;
import com.f5.rest.workers.distribute.DistributeTaskItemState;
import com.f5.rest.workers.snapshot.SnapshotTaskCollectionWorker;
import com.f5.rest.workers.snapshot.SnapshotTaskItemState;
import com.f5.rest.workers.task.TaskCollectionWorker;
import com.f5.rest.workers.task.TaskItemState;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
* This class is a worker for deployment of configuration to the target devices.
* The class defines the various stages of the deployment.
*  Steps for deployment:-
*  - optionally call the pre-deployment handler
*  - get the snapshot of config
*  - fetch the addresses of the target devices
*  - compute differences between the snapshot and the device config
*  - Distribute the configuration to target devices
*  - optionally call the post-deployment handler
**/
public class DeploymentTaskWorker  extends RestWorker {

    /**
     * Current task state. It is replaced whole by the body of onPost and onPut, and onPatch
     * updates its stage, status and errorMessage. sendSelfPatch copies its status into every
     * self-patch.
     */
    protected DeploymentTaskItemState state = new DeploymentTaskItemState();

    /**
     * Filter strings keyed by device ip, read by startDifference for each device; a missing key
     * gives a null filter. Replaced by setFilterMap; the getFilterMap hook runs once at stage NEW,
     * before any difference item is built.
     */
    HashMap<String, String> filterMap = new HashMap<>();
    /**
     * URI returned by sendPostForSubscription for the snapshot subscription, later the target of
     * the unsubscribe DELETE.
     */
    private URI snapshotNotificationUri;

    /**
     * Self link of the snapshot item this task posted. Snapshot notifications with any other self
     * link are ignored, and cancelDeploymentTask only cancels a snapshot when this is set.
     */
    private URI snapshotSelfLinkUri;

    /**
     * Snapshot the difference stage compares against, taken either from a finished snapshot item
     * or from a supplied fromSnapshotReference. Every difference input built in startDifference
     * points at it.
     */
    private URI snapshotStateLinkUri;

    /**
     * Self link of the most recently posted difference item, overwritten for each device. It is
     * passed as the subscription URI on unsubscribe and gates the difference cancel in
     * cancelDeploymentTask.
     */
    private URI differenceSelfLinkUri;

    /**
     * Stays null until the first difference item is posted, then holds the single subscription
     * that all later per-device items share.
     */
    private URI differenceNotificationUri;

    /** Difference items posted by this task that have not yet reported an outcome. */
    private final Set<URI> differenceSelfLinks = new HashSet<>();

    /**
     * Difference items not yet finished: set to the device count in startDifference and
     * decremented on each FINISHED notification.
     */
    private int pendingDifferences;

    /**
     * Per-device record. ip and deviceReference come from the device lookup, and diffHolderURI is
     * filled in only when that device's difference item finishes.
     */
    class DeviceDataMap {
        String ip;
        URI diffHolderURI;
        URI deviceReference;
    }

    /**
     * Devices keyed by their selfLink. Both startDifference and startDistribution iterate this
     * map, and the difference handler finds its entry through the device reference it built from
     * the same key.
     */
    private final Map<URI, DeviceDataMap> deviceIpMap = new HashMap<>();
    /**
     * Self link of the most recent distribute item, overwritten per device, used for unsubscribe
     * and the cancel check.
     */
    private URI distributeSelfLinkUri;
    /**
     * Null until the first distribute item is posted; later items reuse this subscription.
     */
    private URI distributeNotificationUri;
    /** Distribute items posted by this task that have not yet reported an outcome. */
    private final Set<URI> distributeSelfLinks = new HashSet<>();
    /**
     * Distribute items not yet finished: set to the device count in startDistribution and
     * decremented on each FINISHED.
     */
    private int pendingDistributions;
    /**
     * Self link of the item returned by the pre- or post-deployment handler when it is task based;
     * notifications for other items are ignored.
     */
    private URI prepostSelfLinkUri;
    private URI prepostNotificationUri;
    /**
     * Local form of the task's selfLink, set in onPost. updateTaskStatus sends every status report
     * to it.
     */
    private URI statusUpdateUri;

    /**
     * One message shared by the initDeploymentTaskData exception and the stage failures raised by
     * failIfNoMetadata.
     */
    private static final String MISSING_METADATA_MESSAGE = "Missing metadata for instantiation of deployment-task.";

    /** Stores the metadata information used by the deployment task worker. */
    private Map<String, DeploymentTaskData> deployDataMap;

    /**
     * Fails the stage when nothing has called initDeploymentTaskData: a stage that needs the
     * metadata cannot run without it.
     */
    private boolean failIfNoMetadata(DeployTaskWorkerState failedState) {
        if (deployDataMap != null) {
            return false;
        }
        // Returning true tells the caller to stop: the patch is sent asynchronously, so a caller
        // that kept going would read the null map.
        sendSelfPatch(failedState, MISSING_METADATA_MESSAGE);
        return true;
    }

    /**
     * Stores subclass metadata and checks that each entry has all five required prefixes. The map
     * is assigned before the loop runs, so an exception from the loop still leaves it assigned.
     * The assert only fires when assertions are enabled and otherwise lets a second call replace
     * the map.
     */
    protected void initDeploymentTaskData(Map<String, DeploymentTaskData> metaData) throws Exception{
        assert deployDataMap == null;
        this.deployDataMap = metaData;
        for(Map.Entry<String, DeploymentTaskData> entry :  deployDataMap.entrySet()) {
            if((entry.getValue().icrdPrefix == null) || (entry.getValue().localSrcPrefix == null) ||
                       (entry.getValue().objectNameAttribute == null) || (entry.getValue().restCachePrefix == null) || (entry.getValue().transformPrefix == null)){
                throw new Exception(MISSING_METADATA_MESSAGE);
            }
        }
    }
    /**
     * Update the status of deployment Task.
     *
     * @param taskState state of  the deployment task to be send to the task worker.
     * @param unRegisterWorker flag to indicate if the worker needs to be unregistered.
     */
    protected void updateTaskStatus(final DeploymentTaskItemState taskState, final boolean unRegisterWorker) {

        // When the report succeeds, the worker is unregistered only if asked. When it fails, the
        // worker is unregistered regardless and the stack is logged, so a lost report still ends
        // the task's registration.
        RestRequestCompletion statusCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation taskOp) {
                if(unRegisterWorker) {
                    getServer().unRegisterWorker(DeploymentTaskWorker.this);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation taskOp) {
                getServer().unRegisterWorker(DeploymentTaskWorker.this);
                getLogger().severeFmt("Failed to update status of the deployment task. Stack %s", RestHelper.throwableStackToString(ex));
            }
        };

        // TaskCollectionWorker sends the report to the task's own item, and statusCompletion
        // handles the outcome.
        TaskCollectionWorker.sendStatusUpdate(statusUpdateUri, taskState, statusCompletion);
    }


    /**
     * Called with the response to the snapshot POST. It records the new item's self link before
     * subscribing, so the handler can filter notifications as soon as they arrive.
     */
    private void subscribeToSnapshotTaskWorker(RestOperation postResp) throws Exception {

        SnapshotTaskItemState snapshotItem = postResp.getTypedBody(SnapshotTaskItemState.class);
        snapshotSelfLinkUri = snapshotItem.selfLink;


        // This operation's own completion covers only the subscription request itself;
        // notifications go to the second completion passed below.
        RestOperation subscribe = RestOperation.create().setUri(RestHelper.buildLocalUriSafe(getServer(), SnapshotTaskCollectionWorker.WORKER_URI_PATH))
                .setCompletion(new RestRequestCompletion(){
                    @Override
                    public void completed(RestOperation request){
                    }
                    @Override
                    public void failed(Exception ex, RestOperation request) {
                        getLogger().severeFmt("Subscription request to snapshot Task Worker has failed. Stack: " + RestHelper.throwableStackToString(ex));
                        sendSelfPatch(DeployTaskWorkerState.FAILED_SNAPSHOT, "Subscription request to snapshot task worker has failed. Stack: " + RestHelper.throwableStackToString(ex));
                        return;
                    }
                }).setBasicAuthorization("admin", "");
        // The returned URI is kept so the subscription can later be deleted on finish, failure or
        // cancel.
        snapshotNotificationUri = sendPostForSubscription(subscribe, getServer(), new RestRequestCompletion(){
            @Override
            public void completed(RestOperation request) {
                try {
                    handleResponseFromSnapshotTaskWorker(request);
                }
                catch (Exception e) {
                    // Any exception from the handler reaches the notification sender as an
                    // IllegalArgumentException without the original stack.
                    throw new IllegalArgumentException("Post request for subscription to snapshot worker failed ");
                }
            }
            @Override
            public void failed(Exception ex, RestOperation request) {
                getLogger().severeFmt("Snapshot task worker notification request failed: Stack " + RestHelper.throwableStackToString(ex));
                sendSelfPatch(DeployTaskWorkerState.FAILED_SNAPSHOT, "Snapshot task worker notification request failed: Stack " + RestHelper.throwableStackToString(ex) );
                return;
            }
        });
    }

    /**
     * Acts only on the snapshot item this task posted. FINISHED and FAILED both unsubscribe first,
     * then patch the outcome stage; the other statuses leave the task waiting for a later
     * notification.
     */
    private void handleResponseFromSnapshotTaskWorker(RestOperation response) throws Exception {

        SnapshotTaskItemState snapshotItem = response.getTypedBody(SnapshotTaskItemState.class);
        if(!snapshotItem.selfLink.equals(snapshotSelfLinkUri)){
            return;
        }
        switch (snapshotItem.status) {
            case FINISHED:
                unsubscribeFromSnapshotTaskWorker(snapshotNotificationUri, snapshotSelfLinkUri);
                // Stored before the COMPLETED_SNAPSHOT patch is sent, because the difference stage
                // that follows reads it.
                snapshotStateLinkUri = snapshotItem.snapshotReference.link;
                sendSelfPatch(DeployTaskWorkerState.COMPLETED_SNAPSHOT, null);
                break;

            case FAILED:
                unsubscribeFromSnapshotTaskWorker(snapshotNotificationUri, snapshotSelfLinkUri);
                // The snapshot item's errorMessage becomes the stage error, which processNextStep
                // then carries into the final FAILED patch.
                sendSelfPatch(DeployTaskWorkerState.FAILED_SNAPSHOT, snapshotItem.errorMessage);
                break;

            case STARTED:
            case CANCEL_REQUESTED:
            case CANCELED:
            default:
                break;
        }
    }

    /**
     * Does nothing when either URI is null, for example when the subscription was never created.
     */
    private void unsubscribeFromSnapshotTaskWorker(URI workerUri, URI subscriptionUri) throws Exception {

        if(workerUri != null && subscriptionUri != null) {
            RestOperation deleteRequest = RestOperation.create().setUri(workerUri);
            sendDeleteForSubscription(deleteRequest, subscriptionUri);
        }
    }

    /**
     * Called once for each per-device difference POST response. Only the first call subscribes;
     * later calls just add their self link to the set. With three devices, three calls add three
     * links and send one subscription. It is synchronized with the handler so the set and counter
     * are changed under one lock.
     */
    private synchronized void subscribeToDifferenceTaskWorker(RestOperation postResp) throws Exception {

        DifferenceTaskItemState item =
            postResp.getTypedBody(DifferenceTaskItemState.class);
        differenceSelfLinkUri = item.selfLink;
        differenceSelfLinks.add(item.selfLink);
        if (differenceNotificationUri != null) {
            return;
        }

        RestOperation subscribe = RestOperation.create().setUri(RestHelper.buildLocalUriSafe(getServer(), DifferenceTaskCollectionWorker.WORKER_URI_PATH))
                .setCompletion(new RestRequestCompletion(){
                    @Override
                    public void completed(RestOperation request){
                    }
                    @Override
                    public void failed(Exception ex, RestOperation request) {
                        getLogger().severeFmt("Subscription request to difference task worker has failed. Stack " + RestHelper.throwableStackToString(ex));
                        sendSelfPatch(DeployTaskWorkerState.FAILED_DIFFERENCE, "Subscription request to difference task worker has failed. Stack " + RestHelper.throwableStackToString(ex));
                        return;
                    }
                }).setBasicAuthorization("admin", "");
        differenceNotificationUri = sendPostForSubscription(subscribe, getServer(), new RestRequestCompletion(){
            @Override
            public void completed(RestOperation request) {
                try {
                    handleResponseFromDifferenceTaskWorker(request);
                }
                catch (Exception ex) {
                    throw new IllegalArgumentException("Post request for subscription to difference worker failed. Stack " + RestHelper.throwableStackToString(ex));
                }
            }
            @Override
            public void failed(Exception ex, RestOperation request) {
                getLogger().severeFmt("Difference task worker notification request failed: Stack " + RestHelper.throwableStackToString(ex));
                sendSelfPatch(DeployTaskWorkerState.FAILED_DIFFERENCE, "Difference task worker notification request failed: Stack " + RestHelper.throwableStackToString(ex));
                return;
            }
        });
    }

    /**
     * Synchronized with subscribeToDifferenceTaskWorker, so pendingDifferences and
     * differenceSelfLinks change under a single lock even when notifications and POST completions
     * overlap.
     */
    private synchronized void handleResponseFromDifferenceTaskWorker(RestOperation response) throws Exception {

        DifferenceTaskItemState diffItem =  response.getTypedBody(DifferenceTaskItemState.class);
        // Only notifications for the difference items this task posted are handled. Items from
        // other tasks share the same collection.
        if(!differenceSelfLinks.contains(diffItem.selfLink)){
            return;
        }

        switch (diffItem.status) {
            case FINISHED:
                // Removing the link stops a repeated FINISHED notification for the same item from
                // decrementing the counter again.
                differenceSelfLinks.remove(diffItem.selfLink);
                // The input's device reference was built from a deviceIpMap key in
                // startDifference, so this lookup finds the entry for that device.
                DeviceDataMap map = deviceIpMap.get(diffItem.input.deviceReference.link);
                map.diffHolderURI = diffItem.differenceHolderReference.link;
                // With three devices the counter starts at 3. The third FINISHED brings it to 0,
                // which unsubscribes and completes the stage only once.
                if (--pendingDifferences == 0) {
                    unsubscribeFromDifferenceTaskWorker(differenceNotificationUri, differenceSelfLinkUri);
                    sendSelfPatch(DeployTaskWorkerState.COMPLETED_DIFFERENCE, null);
                }
                break;

            case FAILED:
                // A single failed device fails the whole stage. Clearing the set makes
                // notifications from the other devices' items be ignored afterwards.
                differenceSelfLinks.clear();
                unsubscribeFromDifferenceTaskWorker(differenceNotificationUri, differenceSelfLinkUri);
                sendSelfPatch(DeployTaskWorkerState.FAILED_DIFFERENCE, diffItem.errorMessage);
                break;

            case STARTED:
            case CANCELED:
            case CANCEL_REQUESTED:
            default:
                break;
        }
    }


    private void unsubscribeFromDifferenceTaskWorker(URI workerUri, URI subscriptionUri) throws Exception {

        if(workerUri != null && subscriptionUri != null) {
            RestOperation deleteRequest = RestOperation.create().setUri(workerUri);
            sendDeleteForSubscription(deleteRequest, subscriptionUri);
        }
    }

    /**
     * Mirrors subscribeToDifferenceTaskWorker for distribute items: every call records its self
     * link, and only the first subscribes.
     */
    private synchronized void subscribeToDistributeTaskWorker(RestOperation postResp) throws Exception {

        DistributeTaskItemState item =
            postResp.getTypedBody(DistributeTaskItemState.class);
        distributeSelfLinkUri = item.selfLink;
        distributeSelfLinks.add(item.selfLink);
        if (distributeNotificationUri != null) {
            return;
        }

        RestOperation subscribe = RestOperation.create().setUri(RestHelper.buildLocalUriSafe(getServer(), DistributeTaskCollectionWorker.WORKER_URI_PATH))
                .setCompletion(new RestRequestCompletion(){
                    @Override
                    public void completed(RestOperation request){
                    }
                    @Override
                    public void failed(Exception ex, RestOperation request) {
                        getLogger().severeFmt("Subscription to distribute task worker failed. Stack " + RestHelper.throwableStackToString(ex));
                        sendSelfPatch(DeployTaskWorkerState.FAILED_DISTRIBUTION, "Subscription to distribute task worker failed. Stack " + RestHelper.throwableStackToString(ex));
                        return;
                    }
                }).setBasicAuthorization("admin", "");
        distributeNotificationUri = sendPostForSubscription(subscribe, getServer(), new RestRequestCompletion(){
            @Override
            public void completed(RestOperation request) {
                try {
                    handleResponseFromDistributeTaskWorker(request);
                }
                catch (Exception ex) {
                    throw new IllegalArgumentException("Post request for subscription to distribute worker failed. Stack " + RestHelper.throwableStackToString(ex));
                }
            }
            @Override
            public void failed(Exception ex, RestOperation request) {
                getLogger().severeFmt("Distribute task worker notification request failed. Stack " + RestHelper.throwableStackToString(ex));
                sendSelfPatch(DeployTaskWorkerState.FAILED_DISTRIBUTION,
                        "Distribute task worker notification request failed. Stack " + RestHelper.throwableStackToString(ex));
                return;
            }
        });
    }

    /**
     * Synchronized with subscribeToDistributeTaskWorker to keep pendingDistributions and
     * distributeSelfLinks consistent.
     */
    private synchronized void handleResponseFromDistributeTaskWorker(RestOperation response) throws Exception {
        DistributeTaskItemState distItem = response.getTypedBody(DistributeTaskItemState.class);
        // The distribute collection reports all of its items, so only the ones posted by this task
        // are acted on.
        if(!distributeSelfLinks.contains(distItem.selfLink)){
            return;
        }

        switch (distItem.status) {
            case FINISHED:
                // Removing the link stops a duplicate FINISHED from counting twice.
                distributeSelfLinks.remove(distItem.selfLink);
                // With two devices the counter goes from 2 to 1 and then to 0. Only the last
                // FINISHED unsubscribes and patches COMPLETED_DISTRIBUTION.
                if (--pendingDistributions == 0) {
                    unsubscribeFromDistributeTaskWorker(distributeNotificationUri, distributeSelfLinkUri);
                    sendSelfPatch(DeployTaskWorkerState.COMPLETED_DISTRIBUTION,null);
                }
                break;

            case FAILED:
                // Any failed device fails distribution, and notifications from the remaining items
                // are ignored from here on.
                distributeSelfLinks.clear();
                unsubscribeFromDistributeTaskWorker(distributeNotificationUri, distributeSelfLinkUri);
                sendSelfPatch(DeployTaskWorkerState.FAILED_DISTRIBUTION, distItem.errorMessage);
                break;

            case STARTED:
            case CANCEL_REQUESTED:
            case CANCELED:
            default:
                break;
        }
    }


    private void unsubscribeFromDistributeTaskWorker(URI workerUri, URI subscriptionUri) throws Exception {

        if(workerUri != null && subscriptionUri != null) {
            RestOperation deleteRequest = RestOperation.create().setUri(workerUri);
            sendDeleteForSubscription(deleteRequest, subscriptionUri);
        }
    }

   /**
    * Serves both pre- and post-deployment by taking the success and failure stages as parameters.
    * It subscribes at the handler's own URI instead of a task collection.
    */
   private void subscribeToPrePostTaskWorker(RestOperation postResp, URI taskURI, final DeployTaskWorkerState successState, final DeployTaskWorkerState failureState) throws Exception {

        TaskItemState item =
            postResp.getTypedBody(TaskItemState.class);
        // Recorded before subscribing, so the handler only reacts to the item the handler POST
        // created.
        prepostSelfLinkUri = item.selfLink;

        RestOperation subscribe = RestOperation.create().setUri(taskURI)
            .setCompletion(new RestRequestCompletion()  {
                @Override
                public void completed(RestOperation request)
                {
                }

                @Override
                public void failed(Exception ex, RestOperation request) {
                    getLogger().severeFmt("Subscription request to pre/post task worker has failed. Stack " + RestHelper.throwableStackToString(ex));
                    sendSelfPatch(failureState, "Subscription request to pre/post task worker has failed. Stack " + RestHelper.throwableStackToString(ex));
                }
            }).setBasicAuthorization("admin", "");
        prepostNotificationUri = sendPostForSubscription(subscribe, getServer(), new RestRequestCompletion(){
            @Override
            public void completed(RestOperation request) {
                try{
                    handleResponseFromPrePostTaskWorker(request, successState, failureState);
                }
                catch (Exception ex) {
                    throw new IllegalArgumentException("Post request for subscription to pre/post worker failed. Stack " + RestHelper.throwableStackToString(ex));
                }
            }
            @Override
            public void failed(Exception ex, RestOperation request) {
                getLogger().severeFmt("Pre/post task worker notification request failed: Stack " + RestHelper.throwableStackToString(ex));
                sendSelfPatch(failureState, "Pre/post task worker notification request failed: Stack " + RestHelper.throwableStackToString(ex));
                return;
            }
        });
    }

    /**
     * FINISHED patches the supplied success stage and FAILED the supplied failure stage with the
     * item's message. The other statuses keep the task waiting.
     */
    private void handleResponseFromPrePostTaskWorker(RestOperation response, final DeployTaskWorkerState successState, final DeployTaskWorkerState failureState) throws Exception {
        TaskItemState item =
            response.getTypedBody(TaskItemState.class);
        if(!item.selfLink.equals(prepostSelfLinkUri)){
            return;
        }
        switch (item.status) {
            case FINISHED:
                // Unsubscribes before patching, so no further pre/post notifications reach this
                // worker after the stage moves on.
                unsubscribeFromPrePostTaskWorker(prepostNotificationUri, prepostSelfLinkUri);
                sendSelfPatch(successState, null);
                break;

            case FAILED:
                unsubscribeFromDifferenceTaskWorker(prepostNotificationUri, prepostSelfLinkUri);
                sendSelfPatch(failureState, item.errorMessage);
                break;

            case STARTED:
            case CANCELED:
            case CANCEL_REQUESTED:
            default:
                break;
        }
    }


    private void unsubscribeFromPrePostTaskWorker(URI workerUri, URI subscriptionUri) throws Exception {

        if(workerUri != null && subscriptionUri != null) {
            RestOperation deleteRequest = RestOperation.create().setUri(workerUri);
            sendDeleteForSubscription(deleteRequest, subscriptionUri);
        }
    }

    /**
     * Builds one snapshot item whose collection references hold one local URI for each metadata
     * entry's localSrcPrefix. It posts that item to the snapshot collection, and the response
     * starts the subscription.
     */
    private void startSnapshot(DeploymentTaskItemState state) {
        if (failIfNoMetadata(DeployTaskWorkerState.FAILED_SNAPSHOT)) {
            return;
        }
        SnapshotTaskItemState snapshotTaskItem = new SnapshotTaskItemState();
        Set<RestReference> inputReferences = new HashSet<> ();
        snapshotTaskItem.name = state.name;
        snapshotTaskItem.description = state.description;
        for(Map.Entry<String, DeploymentTaskData> entry :  deployDataMap.entrySet()) {
            inputReferences.add(new RestReference(RestHelper.buildLocalUriSafe(getServer(), entry.getValue().localSrcPrefix)));
        }
        snapshotTaskItem.collectionReferences = inputReferences;
        // A failure in the POST or in subscribing both patch FAILED_SNAPSHOT, so the stage cannot
        // hang waiting for notifications.
        final RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation op) {
                try {
                    subscribeToSnapshotTaskWorker(op);
                }
                catch (Exception ex) {
                    sendSelfPatch(DeployTaskWorkerState.FAILED_SNAPSHOT,
                                  "Failed to subscribe to the snapshot worker. Stack " + RestHelper.throwableStackToString(ex));
                    return;
                }
            }

            @Override
            public void failed(Exception ex, RestOperation op) {
                sendSelfPatch(DeployTaskWorkerState.FAILED_SNAPSHOT, "Failed to get the snapshot of the config. Stack " + RestHelper.throwableStackToString(ex));
            }
        };

        RestOperation post2SnapshotTaskReq = RestOperation.create().setUri(RestHelper.buildLocalUriSafe(getServer(), SnapshotTaskCollectionWorker.WORKER_URI_PATH))
                .setBody(snapshotTaskItem).setCompletion(completion);
        RestRequestSender.sendPost(post2SnapshotTaskReq);
    }

    /**
     * Used when no device group is given. It sends one GET per device reference through a
     * RestMultiRequestSender whose completion patches the stage result once every request has
     * reported.
     */
    private void getTargetDevicesIp(DeploymentTaskItemState state) {
        final CompletionHandler<Void> deviceGroupGetCompletion = new CompletionHandler<Void>() {
            @Override
            public void completed(Void aVoid) {
                sendSelfPatch(DeployTaskWorkerState.COMPLETED_GET_DEVICE_IP, null);
            }

            @Override
            public void failed(Exception ex, Void aVoid) {
                sendSelfPatch(DeployTaskWorkerState.FAILED_GET_DEVICE_IP, "Failed to fetch the ip of the device from device list. Stack "
                                                + RestHelper.throwableStackToString(ex));
            }
        };

        RestMultiRequestSender multipleGet = RestMultiRequestSender.create(
                deviceGroupGetCompletion, getLogger());

        // validateFields requires a group or device references, and this method runs only without
        // a group, so deviceReferences is non-null here.
        for( RestReference deviceReference : state.deviceReferences){
            RestRequestCompletion completion = new RestRequestCompletion(){
                @Override
                public void completed(RestOperation op){
                    RestDeviceResolverDeviceState deviceItem = op.<RestDeviceResolverDeviceState>getTypedBody(RestDeviceResolverDeviceState.class);
                    DeviceDataMap devDataMap = new DeviceDataMap();
                    devDataMap.ip = deviceItem.address;
                    devDataMap.deviceReference = deviceItem.selfLink;
                    // Keyed by the selfLink the device returns, not by the link requested, so
                    // later stages use the device's own link.
                    deviceIpMap.put(deviceItem.selfLink, devDataMap);
                    // Reports this one request as done to the multi-request sender; it is not a
                    // stage completion.
                    multipleGet.completed(null);
                }

                @Override
                public void failed(Exception ex, RestOperation op){
                    // Any single failed GET goes to the multi-sender's failure path, which patches
                    // FAILED_GET_DEVICE_IP.
                    multipleGet.failed(ex, op);
                }
            };
            RestOperation getStatusRequest = RestOperation.create().setMethod(RestOperation.RestMethod.GET)
                .setUri(makeLocalUri(deviceReference.link)).setCompletion(completion);
            multipleGet.add(getStatusRequest);
        }
        multipleGet.start();
    }

    /**
     * Used when a device group is given. One GET on the group's devices collection returns all
     * members, and the stage completes even if none are kept.
     */
    private void getTargetDeviceGroupIps(DeploymentTaskItemState state) {

        RestRequestCompletion deviceRefCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOp) {

                DeviceGroupDeviceCollectionState devicesState =
                    restOp.getTypedBody(DeviceGroupDeviceCollectionState.class);

                for(RestDeviceResolverDeviceState deviceItem : devicesState.items) {
                    // Only devices whose product field equals this literal are kept. A null
                    // product is skipped before equals is called on it.
                    if((deviceItem.product != null) && deviceItem.product.equals("BIG-IP")) {
                        DeviceDataMap devDataMap = new DeviceDataMap();
                        devDataMap.ip = deviceItem.address;
                        devDataMap.deviceReference = deviceItem.selfLink;
                        deviceIpMap.put(deviceItem.selfLink, devDataMap);
                    }
                }
                // Completing with no matching devices is allowed here; startDifference or
                // startDistribution then fails with the no-target-devices message.
                sendSelfPatch(DeployTaskWorkerState.COMPLETED_GET_DEVICE_IP, null);
            }

            @Override
            public void failed(Exception e, RestOperation restOp) {
                sendSelfPatch(DeployTaskWorkerState.FAILED_GET_DEVICE_IP,
                              "Failed to fetch the ip of the device from device group. Stack " + RestHelper.throwableStackToString(e));
            }
        };

        // The group reference was made local in validateFields, so the devices suffix is appended
        // to a local URI.
        URI deviceGrpDeviceURI = RestHelper.extendUriSafe(state.deviceGroupReference.link,
                DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX);
        RestOperation getDeviceAddress = RestOperation.create().setMethod(RestOperation.RestMethod.GET).setCompletion(deviceRefCompletion).setUri(deviceGrpDeviceURI);
        RestRequestSender.sendGet(getDeviceAddress);
     }

    /**
     * Posts difference items for the devices in deviceIpMap, all comparing against
     * snapshotStateLinkUri, and subscribes through the POST completions.
     */
    private void startDifference(DeploymentTaskItemState state) {
        if (failIfNoMetadata(DeployTaskWorkerState.FAILED_DIFFERENCE)) {
            return;
        }
        DifferenceTaskItemState diffTaskItem = new DifferenceTaskItemState();
        DifferenceTaskInputState coreDiffInput = new DifferenceTaskInputState();
        Map<String, DifferenceParameters> inputMap = new HashMap<>();
        diffTaskItem.name = state.name;
        diffTaskItem.description = state.description;

        // One difference task is posted per device. Every device gets one DifferenceParameters
        // entry per metadata key. If the device map is empty, the stage fails.
        if (deviceIpMap.isEmpty()) {
            sendSelfPatch(DeployTaskWorkerState.FAILED_DIFFERENCE, "No target devices found for the deployment.");
            return;
        }
        // The counter is set before any POST is sent, so every FINISHED notification counts down
        // from the full device total.
        pendingDifferences = deviceIpMap.size();
        for(Map.Entry<URI, DeviceDataMap> devEntry : deviceIpMap.entrySet()){
            for(Map.Entry<String, DeploymentTaskData> entry :  deployDataMap.entrySet()) {
                DifferenceParameters diffPara = new DifferenceParameters();
                URI tempRestCacheURI;
                // Off the TMOS platform the cache source uses localhost and this server's port. On
                // TMOS it uses the device's ip and the default HTTPS port, both under shared/cache
                // with the entry's restCachePrefix.
                if(!WellKnownPorts.isTmosPlatform()) {
                    tempRestCacheURI = RestHelper.buildLocalUriSafe(getServer(), "shared/cache",
                        "localhost", Integer.toString(getServer().getPort()), entry.getValue().restCachePrefix);
                }else{
                    tempRestCacheURI = RestHelper.buildLocalUriSafe(getServer(), "shared/cache",
                        devEntry.getValue().ip, String.valueOf(WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER), entry.getValue().restCachePrefix);
                }

                URI modRestCacheURI = tempRestCacheURI;
                diffPara.sourceReference = new RestReference(modRestCacheURI);
                diffPara.transformReference = new RestReference(RestHelper.buildLocalUriSafe(getServer(), entry.getValue().transformPrefix));
                diffPara.inflateReferencesRequest = false;
                // Attributes listed in the metadata are passed through as field names the
                // comparison ignores.
                diffPara.fieldNamesToIgnore = entry.getValue().excludeAttributes;
                diffPara.comparisonKeyType = DifferenceParameters.ComparisonType.NATURAL_KEY;
                inputMap.put(entry.getKey(), diffPara);
            }
            // Filter looked up by device ip in filterMap; null when the map has no entry for that
            // address.
            coreDiffInput.filter = filterMap.get(devEntry.getValue().ip);
            coreDiffInput.parametersPerKind = inputMap;
            coreDiffInput.deviceReference = new RestReference(devEntry.getKey());
            // Every device is compared against the same snapshot: the finished snapshot item's
            // reference or a supplied fromSnapshotReference.
            coreDiffInput.snapshotReference = new RestReference(snapshotStateLinkUri);

            diffTaskItem.input = coreDiffInput;

            final RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation op) {
                    try {
                        subscribeToDifferenceTaskWorker(op);
                    } catch (Exception ex) {
                        sendSelfPatch(DeployTaskWorkerState.FAILED_DIFFERENCE, "Failed to subscribe to difference-task. Stack " + RestHelper.throwableStackToString(ex));
                    }
                }

                @Override
                public void failed(Exception ex, RestOperation op) {
                    sendSelfPatch(DeployTaskWorkerState.FAILED_DIFFERENCE, "Failed to post to difference worker. Stack " + RestHelper.throwableStackToString(ex));
                }
            };

            // One POST per device. Each response goes through subscribeToDifferenceTaskWorker,
            // which records that item's self link.
            RestOperation post2DiffTaskReq = RestOperation.create().setUri(RestHelper.buildLocalUriSafe(getServer(), DifferenceTaskCollectionWorker.WORKER_URI_PATH))
                    .setBody(diffTaskItem).setCompletion(completion);
            RestRequestSender.sendPost(post2DiffTaskReq);
        }
    }

    /**
     * Builds the per-metadata-key distribute parameters once and attaches the same map to every
     * device's item. It then posts one distribute item per device and subscribes through the POST
     * completions.
     */
    private void startDistribution(DeploymentTaskItemState state) {

        if (failIfNoMetadata(DeployTaskWorkerState.FAILED_DISTRIBUTION)) {
            return;
        }
        Map<String, DistributeParameter> inputMap = new HashMap<>();

        for(Map.Entry<String, DeploymentTaskData> entry :  deployDataMap.entrySet()) {
            DistributeParameter param = new DistributeParameter();
            // The target URI is https on localhost with the entry's targetPrefix, one of the
            // fields initDeploymentTaskData does not check.
            final URI targetURI = RestHelper.buildUri("https", "localhost", new String[] {entry.getValue().targetPrefix});
            param.targetReference = new RestReference(targetURI);
            param.transformReference = new RestReference(RestHelper.buildLocalUriSafe(getServer(), entry.getValue().transformPrefix));
            param.isFileUploadRequired = entry.getValue().isFileUploadNeeded;
            param.objectFullPathAttribute = entry.getValue().objectFullPathAttribute;
            param.objectNameAttribute = entry.getValue().objectNameAttribute;
            // File attributes are copied only when upload is needed; otherwise the parameter's
            // fileAttributes stays unset.
            if(entry.getValue().isFileUploadNeeded) {
                param.fileAttributes = new ArrayList<>();
                param.fileAttributes.addAll(entry.getValue().fileAttributes);
            }
            inputMap.put(entry.getKey(), param);
        }

        if (deviceIpMap.isEmpty()) {
            sendSelfPatch(DeployTaskWorkerState.FAILED_DISTRIBUTION, "No target devices found for the deployment.");
            return;
        }
        // Set before any POST, for the same reason as pendingDifferences.
        pendingDistributions = deviceIpMap.size();
        for(Map.Entry<URI, DeviceDataMap> devEntry : deviceIpMap.entrySet()) {
            DistributeTaskItemState distTaskItem = new DistributeTaskItemState();

            distTaskItem.description = state.description;
            distTaskItem.name = state.name;
            distTaskItem.deviceReference = new RestReference(devEntry.getKey());
            // diffHolderURI is set only when the difference stage finished for this device. If the
            // difference stage was skipped, the supplied fromDifferenceReference is the source.
            distTaskItem.sourceReference = (state.fromDifferenceReference != null) ? state.fromDifferenceReference : new RestReference(devEntry.getValue().diffHolderURI);
            distTaskItem.distributeMetadata = inputMap;

            final RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation op) {
                    try {
                        subscribeToDistributeTaskWorker(op);
                    } catch (Exception ex) {
                        sendSelfPatch(DeployTaskWorkerState.FAILED_DISTRIBUTION, "Failed to subscribe to distribute-task worker. Stack " + RestHelper.throwableStackToString(ex));
                    }
                }

                @Override
                public void failed(Exception ex, RestOperation op) {
                    sendSelfPatch(DeployTaskWorkerState.FAILED_DISTRIBUTION, "Failed to post to distribute worker. Stack " + RestHelper.throwableStackToString(ex));
                }
            };

            RestOperation post2DistTaskReq = RestOperation.create().setUri(RestHelper.buildLocalUriSafe(getServer(), DistributeTaskCollectionWorker.WORKER_URI_PATH))
                    .setBody(distTaskItem).setCompletion(completion);
            RestRequestSender.sendPost(post2DistTaskReq);
        }
    }

    /**
     * POSTs to the pre- or post-deployment handler. Whether the task waits on the handler depends
     * on isPrePostHandlerTaskBased, which returns false in this class. In that case both a
     * successful and a failed POST complete the stage, so a handler error never fails the
     * deployment. A subclass returning true makes the task subscribe and wait for the handler's
     * task item, and makes a failed POST fail the stage.
     */
    private void callPrePostDeploymentHandler(final DeploymentTaskItemState state) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation restOp) {
                // The stage at the time of completion decides whether this is the pre or the post
                // call; any stage other than STARTED_PREDEPLOYMENT is treated as post.
                if(state.stage == DeployTaskWorkerState.STARTED_PREDEPLOYMENT) {
                    if(isPrePostHandlerTaskBased(state.stage)) {
                        try {
                            subscribeToPrePostTaskWorker(restOp, state.preDeploymentReference.link, DeployTaskWorkerState.COMPLETED_PREDEPLOYMENT, DeployTaskWorkerState.FAILED_PREDEPLOYMENT);
                        } catch (Exception ex) {
                            sendSelfPatch(DeployTaskWorkerState.FAILED_PREDEPLOYMENT, "Failed to subscribe to pre deployment-task. Stack " + RestHelper.throwableStackToString(ex));
                        }
                    } else {
                        sendSelfPatch(DeployTaskWorkerState.COMPLETED_PREDEPLOYMENT, null);
                    }

                } else {
                    if(isPrePostHandlerTaskBased(state.stage)) {
                        try {
                            subscribeToPrePostTaskWorker(restOp, state.postDeploymentReference.link, DeployTaskWorkerState.COMPLETED_POSTDEPLOYMENT, DeployTaskWorkerState.FAILED_POSTDEPLOYMENT);
                        } catch (Exception ex) {
                            sendSelfPatch(DeployTaskWorkerState.FAILED_POSTDEPLOYMENT, "Failed to subscribe to post deployment-task. Stack " + RestHelper.throwableStackToString(ex));
                        }
                    } else {
                        sendSelfPatch(DeployTaskWorkerState.COMPLETED_POSTDEPLOYMENT, null);
                    }
                }
            }

            @Override
            public void failed(Exception e, RestOperation restOp) {
                if(state.stage == DeployTaskWorkerState.STARTED_PREDEPLOYMENT) {
                    if(isPrePostHandlerTaskBased(state.stage)) {
                        sendSelfPatch(DeployTaskWorkerState.FAILED_PREDEPLOYMENT, "Failed to post to pre deployment task handler. Stack " + RestHelper.throwableStackToString(e));
                    } else {
                        sendSelfPatch(DeployTaskWorkerState.COMPLETED_PREDEPLOYMENT,null);
                    }
                } else {
                    if(isPrePostHandlerTaskBased(state.stage)) {
                        sendSelfPatch(DeployTaskWorkerState.FAILED_POSTDEPLOYMENT, "Failed to post to post deployment task handler. Stack " + RestHelper.throwableStackToString(e));
                    } else {
                        sendSelfPatch(DeployTaskWorkerState.COMPLETED_POSTDEPLOYMENT,null);
                    }
                }
            }
        };
        // The same stage test chooses the handler URI. When called from processNextStep,
        // this.state and the state parameter are the same object.
        final URI uri = (this.state.stage == DeployTaskWorkerState.STARTED_PREDEPLOYMENT ) ? state.preDeploymentReference.link: state.postDeploymentReference.link;
        RestOperation postRequest = RestOperation.create().setMethod(RestOperation.RestMethod.POST)
                                                .setCompletion(completion).setBody("{}").setUri(uri);
        // The hook runs after the body has been set, so a subclass can replace the body per stage;
        // the default sets it to an empty JSON object again.
        setPrePostDeploymentBody(postRequest, this.state.stage);

        RestRequestSender.sendPost(postRequest);
    }

    /**
     * Each case either starts asynchronous work whose completion patches the next stage, or
     * patches the next stage at once. onPatch calls back here with that stage, which chains the
     * steps. The order is: pre-deployment, snapshot, device lookup, difference, distribution,
     * post-deployment.
     */
    private void processNextStep() {
        getLogger().fineFmt("processing stage: %s stage %s", this.state.status, this.state.stage.toString());
        switch (this.state.stage) {
            case NEW:
                // The filter hook runs at NEW so a subclass can fill filterMap before any
                // difference item is built.
                getFilterMap();
                // Without a pre-deployment reference the handler call is skipped by jumping to
                // COMPLETED_PREDEPLOYMENT.
                if (this.state.preDeploymentReference == null) {
                    sendSelfPatch(DeployTaskWorkerState.COMPLETED_PREDEPLOYMENT, null);
                } else {
                    sendSelfPatch(DeployTaskWorkerState.STARTED_PREDEPLOYMENT, null);
                }
                break;

            case STARTED_SNAPSHOT:
                startSnapshot(this.state);
                break;

            case STARTED_PREDEPLOYMENT:
                callPrePostDeploymentHandler(this.state);
                break;

            case COMPLETED_PREDEPLOYMENT:
                 // A supplied fromSnapshotReference skips the snapshot step by jumping straight to
                 // COMPLETED_SNAPSHOT; startDifference then compares against it.
                 if(this.state.fromSnapshotReference == null) {
                     sendSelfPatch(DeployTaskWorkerState.STARTED_SNAPSHOT, null);
                 } else {
                     snapshotStateLinkUri = this.state.fromSnapshotReference.link;
                     sendSelfPatch(DeployTaskWorkerState.COMPLETED_SNAPSHOT, null);
                 }
                break;

            case COMPLETED_SNAPSHOT:
                sendSelfPatch(DeployTaskWorkerState.STARTED_GET_DEVICE_IP, null);
                break;

            case STARTED_GET_DEVICE_IP:
                 // A device group, when present, takes precedence over individual device
                 // references.
                 if(this.state.deviceGroupReference == null) {
                     getTargetDevicesIp(this.state);
                 } else {
                     getTargetDeviceGroupIps(this.state);
                 }
                 break;

            case COMPLETED_GET_DEVICE_IP:
                // A supplied fromDifferenceReference skips the difference stage; startDistribution
                // then uses it as the source of every device's item.
                if(this.state.fromDifferenceReference == null) {
                    sendSelfPatch(DeployTaskWorkerState.STARTED_DIFFERENCE, null);
                } else {
                    sendSelfPatch(DeployTaskWorkerState.COMPLETED_DIFFERENCE, null);
                }
                break;

            case STARTED_DIFFERENCE:
                startDifference(this.state);
                break;

            case COMPLETED_DIFFERENCE:
                sendSelfPatch(DeployTaskWorkerState.STARTED_DISTRIBUTION, null);
                break;

            case STARTED_DISTRIBUTION:
                startDistribution(this.state);
                break;

            case COMPLETED_DISTRIBUTION:
                sendSelfPatch(DeployTaskWorkerState.STARTED_POSTDEPLOYMENT, null);
                break;

            // Success is reported both here and directly from STARTED_POSTDEPLOYMENT when there is
            // no post-deployment reference.
            case COMPLETED_POSTDEPLOYMENT:
                sendSelfPatch(DeployTaskWorkerState.COMPLETED, "Success");
                break;

            case STARTED_POSTDEPLOYMENT:
                if(state.postDeploymentReference == null){
                    sendSelfPatch(DeployTaskWorkerState.COMPLETED, "Success");
                } else {
                    callPrePostDeploymentHandler(this.state);
                }
                break;

            case FAILED_PREDEPLOYMENT:
                sendSelfPatch(DeployTaskWorkerState.FAILED, "Failed to complete the pre-deployment task");
                break;

            case FAILED_POSTDEPLOYMENT:
                sendSelfPatch(DeployTaskWorkerState.FAILED, "Failed to complete the post-deployment task");
                break;

            // These stages carry the error message their failure patch stored in state, and it
            // becomes the final FAILED message.
            case FAILED_SNAPSHOT:
            case FAILED_GET_DEVICE_IP:
            case FAILED_DIFFERENCE:
            case FAILED_DISTRIBUTION:
                sendSelfPatch(DeployTaskWorkerState.FAILED, this.state.errorMessage);
                break;
            // COMPLETED and FAILED never arrive here from onPatch, which finishes the task for
            // those stages instead of calling processNextStep.
            default:
                break;
        }
    }

    /**
     * Sends the final state and unregisters the worker whether or not the status update succeeds.
     */
    private void finish() {
        updateTaskStatus(this.state, true);
    }

    /**
     * Runs on the posted body before any stage starts. It needs a device group or device
     * references, rejects a caller-supplied status, and converts a group reference to a local URI.
     */
    private void validateFields() throws Exception{

        if (this.state == null) {
            throw new IllegalArgumentException("Missing required state");
        }

        if( (this.state.deviceGroupReference == null) && (this.state.deviceReferences == null)) {
            throw new IllegalArgumentException("Either missing Device Group Reference or deviceReferences arguments to the Deployment");
        }

        if (this.state.status != null) {
            throw new IllegalArgumentException("The status is being set in POST request which is not supported");
        }

        if(this.state.deviceGroupReference != null) {
            this.state.deviceGroupReference = new RestReference(RestHelper.makeLocalUri(this.state.deviceGroupReference.link, null));
        }
    }

    /**
     * Marks the worker synchronized and persisted, then passes the state class and the URIs of the
     * difference, distribute and snapshot collections to completeStart.
     */
    @Override
    public void onStart(RestServer server) throws Exception {

        super.setSynchronized(true);
        super.setPersisted(true);

        URI differenceTaskUri = RestHelper.buildLocalUriSafe(getServer(), DifferenceTaskCollectionWorker.WORKER_URI_PATH);
        URI distributeTaskUri = RestHelper.buildLocalUriSafe(getServer(), DistributeTaskCollectionWorker.WORKER_URI_PATH);
        URI snapshotTaskUri = RestHelper.buildLocalUriSafe(getServer(), SnapshotTaskCollectionWorker.WORKER_URI_PATH);
        super.completeStart(DeploymentTaskItemState.class, differenceTaskUri, distributeTaskUri, snapshotTaskUri);
    }

    @Override
    protected void onStartCompleted(Object loadedState, Exception stateLoadEx, Exception availabilityEx) throws Exception {

        // Loaded persisted state means this worker existed before; resuming a half-run deployment
        // is refused.
        if (loadedState != null) {
            getLogger().severeFmt("restart not supported");
            throw new IllegalArgumentException("Restart not supported");
        }
        // Registers the state kind under this worker's path and sets the public self link before
        // the base start runs.
        super.makeKind(getUri().getPath(), this.state);
        this.state.selfLink = super.makePublicUri(getUri());
        super.onStart(getServer());
    }

    /**
     * The POST body becomes the whole task state. After validation the stage is NEW and the status
     * STARTED. The request completes before processNextStep, so the caller gets its reply before
     * any stage work begins.
     */
    @Override
    protected void onPost(RestOperation request) {
        this.state = request.getTypedBody(DeploymentTaskItemState.class);

        try {
            validateFields();
        }
        catch(Exception ex) {
            request.fail(ex);
            return;
        }

        if (this.state.status == null) {
            this.state.stage = DeployTaskWorkerState.NEW;
            this.state.status = TaskItemState.Status.STARTED;
            // Made local once here; every later status update goes to this URI.
            this.statusUpdateUri = makeLocalUri(this.state.selfLink);
            request.complete();
            processNextStep();
        }
        else if ((this.state.status == TaskItemState.Status.FINISHED) ||
                   (this.state.status == TaskItemState.Status.FAILED) ||
                   (this.state.status == TaskItemState.Status.CANCELED)) {
            finish();
            request.complete();
        }
    }

    @Override
    protected void onPut(RestOperation request) {
        // A PUT replaces the whole state, including stage and status, without starting or
        // advancing any stage.
        this.state = request.getTypedBody(DeploymentTaskItemState.class);
        completePut(request, this.state, request.getTypedBody(DeploymentTaskItemState.class));
    }

    /**
     * Builds a fresh state holding only status, stage and error message and PATCHes it to this
     * worker. The current status is copied because onPatch rejects a patch without one, so this is
     * only used after onPost has set a status. A null errorMsg clears the stored message.
     */
    private void sendSelfPatch(DeployTaskWorkerState stage, String errorMsg) {
        DeploymentTaskItemState t = new DeploymentTaskItemState();
        t.status = this.state.status;
        t.stage = stage;
        t.errorMessage = errorMsg;
        sendPatch(RestOperation.create().setUri(getUri()).setBody(t));
    }

    @Override
    protected void onPatch(RestOperation request) {
        DeploymentTaskItemState patchState = request.getTypedBody(DeploymentTaskItemState.class);

        // Every patch, self-sent or external, must carry a status.
        if(patchState.status == null) {
            request.fail(new IllegalArgumentException("Status field not provided in the patch request"));
            return;
        }

        // A transition into cancellation is handled by cancelDeploymentTask. The patch then
        // completes without touching the stage, so processNextStep is not called.
        if(TaskCollectionWorker.isCancelRequest(this.state.status, patchState.status)) {
            cancelDeploymentTask();
            completePatch(request, patchState,patchState);
            return;
        }

        // The request is completed first, so the self-patch sender is answered before the next
        // stage's work starts.
        request.complete();

        this.state.stage = patchState.stage;
        // Overwritten on every patch, so only the latest stage's message survives; the FAILED_*
        // cases in processNextStep read it from here.
        this.state.errorMessage = patchState.errorMessage;
        this.state.status = patchState.status;
        // Terminal stages set the task status and finish. Every other stage advances the chain.
        if(this.state.stage == DeployTaskWorkerState.COMPLETED) {
            this.state.errorMessage = "Success";
            this.state.status = TaskItemState.Status.FINISHED;
            finish();
        } else if (this.state.stage == DeployTaskWorkerState.FAILED){
            this.state.status = TaskItemState.Status.FAILED;
            finish();
        } else {
            processNextStep();
        }

    }

    /**
     * Sends a PATCH with status CANCEL_REQUESTED to the given collection path and not to a single
     * item. A snapshot item type is used as the body for every collection. A failed request is
     * only logged.
     */
    private void sendCancelRequest(final String workerUriPath) {

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation op) {
            }

            @Override
            public void failed(Exception ex, RestOperation op) {
                getLogger().infoFmt("Failed to send cancel request to %s", workerUriPath);
            }
        };

        TaskItemState taskItem = new SnapshotTaskItemState();
        taskItem.status = TaskItemState.Status.CANCEL_REQUESTED;

        RestOperation cancelReq = RestOperation.create().setUri(RestHelper.buildLocalUriSafe(getServer(), workerUriPath))
                       .setBody(taskItem).setCompletion(completion);
        RestRequestSender.sendPatch(cancelReq);
    }

    /**
     * Marks the task CANCELED and reports it with unregister. Then, for each of the snapshot,
     * difference and distribute stages whose self link was recorded, it drops the subscription and
     * asks that collection to cancel. Any exception from unsubscribing is logged at fine level,
     * which skips the remaining cancels.
     */
    public void cancelDeploymentTask() {

        this.state.status = TaskItemState.Status.CANCELED;

        updateTaskStatus(this.state, true);

        try {
            if(differenceSelfLinkUri != null){
                unsubscribeFromDifferenceTaskWorker(differenceNotificationUri, differenceSelfLinkUri);
                sendCancelRequest(DifferenceTaskCollectionWorker.WORKER_URI_PATH);
            }

            if(snapshotSelfLinkUri != null){
                unsubscribeFromDifferenceTaskWorker(snapshotNotificationUri, snapshotSelfLinkUri);
                sendCancelRequest(SnapshotTaskCollectionWorker.WORKER_URI_PATH);
            }

            if(distributeSelfLinkUri != null){
                unsubscribeFromDifferenceTaskWorker(distributeNotificationUri, distributeSelfLinkUri);
                sendCancelRequest(DistributeTaskCollectionWorker.WORKER_URI_PATH);
            }

        } catch(Exception ex) {
            getLogger().fineFmt("Failed to send the unsubscribe from other workers. Stack %s",RestHelper.throwableStackToString(ex));
        }
    }

    /**
     * Hook with an empty body here. Subclasses can fill filterMap, for example by calling
     * setFilterMap, when the task is at NEW.
     */
    protected void getFilterMap() {
    }

    /**
     * Returns false here, so a pre/post handler's POST response alone ends its stage. An override
     * returning true makes the task subscribe and wait for the handler's task item.
     */
    protected Boolean isPrePostHandlerTaskBased(DeployTaskWorkerState state) {
        return false;
    }

    /**
     * Hook for the pre/post handler body, given the current stage; the default writes an empty
     * JSON object.
     */
    protected RestOperation setPrePostDeploymentBody(RestOperation postRequest, DeployTaskWorkerState state){
        postRequest.setBody("{}");
        return postRequest;
    }

    /**
     * Replaces the map reference; startDifference reads whichever map is set when it runs.
     */
    public void setFilterMap(HashMap<String, String> filterMap) {
        this.filterMap = filterMap;
    }
}
