/*
 * Replicates resource changes among the devices of a peer group. It subscribes to every local
 * worker listed in the resolver groups "/mgmt/shared/replicated" and
 * "/mgmt/shared/collection-replicated". It turns their change notifications into
 * GossipedResourceUpdate objects and queues them through GossipResourceUpdateSender for each
 * active peer. Updates from peers arrive through onPost and are applied to local workers in
 * generation order; each failure is looked up and then ignored, parked in futureUpdates, or posted
 * as a conflict. Startup runs as a chain of asynchronous steps, from the sender status read
 * through the device group fetch to a status PATCH. Only ACTIVE status applies incoming updates,
 * and a per-resource lock in unprocessedUpdates lets one update per selfLink run at a time.
 */
package com.f5.rest.workers.gossip;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestOperation.RestMethod;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateDifferenceResult;
import com.f5.rest.common.RestWorkerStateDifferencer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.common.WellKnownStats;
import com.f5.rest.workers.AuthTokenItemState;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.GossipedResourceUpdate;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.RestGroupResolverState;
import com.f5.rest.workers.RestResolverGroupEntry;
import com.f5.rest.workers.device.IdentifiedDeviceState;
import com.f5.rest.workers.gossip.GossipConflictState.ConflictType;
import com.f5.rest.workers.gossip.GossipWorkerState.Status;
import com.f5.rest.workers.gossip.RemoteStateCopier.Mode;
import com.f5.rest.workers.storage.KeyNotFoundException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Propagates post, put, and delete operations among the devices in a peer group.
 */
public class GossipWorker extends RestWorker {

    /**
     * Registered with makeKind in onStart, and used as the parent path of the sender status
     * worker.
     */
    public static final String WORKER_URI_PATH = "shared/gossip";

    /**
     * Child path where a separate GossipSenderStatusWorker is registered; startup GETs it to
     * recover lastCompleteUpdateMap.
     */
    public static final String SENDER_STATUS_WORKER_PATH = RestHelper.buildUriPath(
            GossipWorker.WORKER_URI_PATH, "sender-status");

    /**
     * Prefix of the per-peer send counters; updateSendCountStat appends "." plus the peer machine
     * id, so a success for machine m1 is counted under UPDATES_SENT_OK_STAT + ".m1".
     */
    public static final String UPDATES_SENT_PREFIX =
            WellKnownStats.PUBLIC_HEALTH_STATS_PREFIX + "gossip.updatesSentTo.";

    public static final String UPDATES_SENT_OK_STAT = UPDATES_SENT_PREFIX + "ok";

    public static final String UPDATES_SENT_FAILED_STAT = UPDATES_SENT_PREFIX + "failed";

    /**
     * Bumped by one per incoming POST body, not per update, so a POST that carries five updates in
     * its updates list adds 1.0.
     */
    public static final String UPDATES_RECEIVED_STAT =
            WellKnownStats.PUBLIC_HEALTH_STATS_PREFIX + "gossip.updatesReceivedFrom";

    public static final String UPDATES_QUEUED_STAT =
            WellKnownStats.PUBLIC_HEALTH_STATS_PREFIX + "gossip.updatesQueuedFor";

    public static final String INCOMING_QUEUE_STAT =
            WellKnownStats.PUBLIC_HEALTH_STATS_PREFIX + "gossip.incomingQueue";

    /**
     * Expiration for requests that apply remote updates to local workers: now plus 15 minutes,
     * which is 900000 ms.
     */
    public static final int LOCAL_UPDATE_LIFETIME_MINUTES = 15;

    /**
     * Persisted worker state; onStartCompleted replaces it with the loaded copy and always resets
     * status, and onGet overwrites its reference lists on every read.
     */
    protected GossipWorkerState state = new GossipWorkerState();
    /**
     * Kept so onShutdown can remove the group resolver subscription; it stays null when
     * subscribing threw.
     */
    private URI groupResolverSubscriptionUri = null;

    /**
     * Public URI of the peer group's device collection; null while there is no group, and compared
     * with each local worker reference to spot peer list notifications.
     */
    private URI gossipPeerDevicesPublicUri = null;
    /**
     * Null means the peer list is not known yet, and local notifications are dropped until then.
     * The list includes the local device, so pairing needs a size above 1.
     */
    private List<RestDeviceResolverDeviceState> gossipPeerDevices = null;

    /**
     * Makes checkPeerProductVersion log its unknown-version warning once, until both versions are
     * known again.
     */
    private boolean haveLoggedUnknownFrameworkVersion;

    /**
     * Per local worker bookkeeping. isCollectionWorker comes from which resolver group listed the
     * worker. subscriptionUri is null until the subscription POST returns, and
     * subscribeToLocalWorkers uses that to avoid subscribing twice.
     */
    static class GossipedWorkerInfo {
        boolean isCollectionWorker;
        URI subscriptionUri;
    }

    /**
     * Guarded by synchronizing on the map itself; resolver handling, onGet and
     * processUpdateFromRemotePeer all lock it before reading or changing entries.
     */
    private final Map<RestReference, GossipedWorkerInfo> localWorkerInfoMap = new HashMap<>();
    GossipResourceUpdateSender updateSender;
    private UnprocessedUpdatesStore unprocessedUpdates;
    private FutureUpdatesStore futureUpdates;
    private GossipCollectionStartHelper startHelper;
    private GossipCoordinationTaskHelper taskHelper;
    /**
     * Seconds between stats pushes; converted to 10000 ms and used for both the first delay and
     * the repeat interval.
     */
    private static final int STATS_PUSHER_TASK_PERIOD = 10;
    private GossipStatsPusher statsPusher;
    private TimerTask statsPusherTask;
    /**
     * Number of apply requests sent to local workers whose completions have not yet run; raised
     * before the send and lowered in both completion branches.
     */
    private final AtomicInteger sendingUpdateCount = new AtomicInteger(0);

    @Override
    public void onStart(RestServer server) throws Exception {
        // Public and persisted, but not synchronized by the framework, since this worker moves
        // changes between devices itself.
        super.setPublic(true);
        super.setPersisted(true);
        super.setSynchronized(false);
        super.makeKind(WORKER_URI_PATH, this.state);

        // Helpers are built before completeStart because onStartCompleted and the steps after it
        // use startHelper, taskHelper and updateSender.
        this.updateSender = new GossipResourceUpdateSender(this);
        this.unprocessedUpdates = new UnprocessedUpdatesStore();
        this.futureUpdates = new FutureUpdatesStore(this);
        this.startHelper = new GossipCollectionStartHelper(this);
        this.taskHelper = new GossipCoordinationTaskHelper(this);
        GossipSenderStatusWorker helperWorker = new GossipSenderStatusWorker(
                this.updateSender);
        // The status worker must be registered here, because doGossipWorkerStartupProcess GETs it
        // as the first startup step.
        server.registerWorkerUri(GossipWorker.SENDER_STATUS_WORKER_PATH, helperWorker);

        // Both resolver URIs are handed to completeStart together with the state class.
        URI groupResolverUri = RestHelper.buildLocalUriSafe(server, "shared/resolver/groups");
        URI deviceResolverUri = RestHelper.buildLocalUriSafe(server, "shared/resolver/device-groups");

        // Note: completeStart will eventually call our onStartCompleted.
        completeStart(GossipWorkerState.class, groupResolverUri, deviceResolverUri);
    }

    @Override
    protected void onStartCompleted(Object loadedState, Exception stateEx,
            Exception availEx) throws Exception {
        // With no persisted state, the fresh GossipWorkerState built at field initialization is
        // kept; stateEx and availEx are not examined here.
        if (loadedState != null) {
            this.state = (GossipWorkerState) loadedState;
        }

        // Note: our status now is derived from the number of gossip peers.
        this.state.status = Status.UNINITIALIZED;
        // selfLink is rebuilt in public form on every start instead of being trusted from the
        // persisted copy.
        this.state.selfLink = makePublicUri(this.getUri());

        doGossipWorkerStartupProcess();

        // The stats timer starts at once and does not wait for the peer list, so pushDeviceStats
        // may receive a null list.
        startGossipStatsPusherTask();
    }

    /**
     * Forces ready-to-send status for unit tests, and only for unit tests!
     */
    public void activateForUnitTest() {
        // An empty list, so sendResourceUpdateToPeers loops over nothing while the status is
        // ACTIVE.
        if (this.gossipPeerDevices == null) {
            this.gossipPeerDevices = new ArrayList<>();
        }
        this.state.status = Status.ACTIVE;
    }

    /**
     * First startup step: reads the last shutdown state from the sender status worker and gives
     * its lastCompleteUpdateMap to startHelper. Both completion branches continue to
     * waitAndGetDeviceGroupDevices, so a failed read only loses that map.
     */
    private void doGossipWorkerStartupProcess() {
        // Get last shutdown state of collection workers before restarting.
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                GossipSenderStatusWorker.GossipSenderStatusWorkerState ssWorkerState =
                        request.getTypedBody(GossipSenderStatusWorker.GossipSenderStatusWorkerState.class);
                startHelper.setLastShutdownState(ssWorkerState.lastCompleteUpdateMap);
                waitAndGetDeviceGroupDevices();
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                waitAndGetDeviceGroupDevices();
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri(SENDER_STATUS_WORKER_PATH))
                .setCompletion(completion);
        sendGet(request);
    }

    private void waitAndGetDeviceGroupDevices() {
        // With no persisted peer group, the device fetch is skipped; processNewPeerDevices then
        // sees a null list and sets UNPAIRED.
        if (this.state.gossipPeerGroup == null) {
            processNewPeerDevices();
            return;
        }
        // The collection URI must be set before the monitor uses it, and sendDeviceGroupRequest
        // reads it too.
        setGossipPeerDevicesPublicUri();
        // First, wait for the device group collection to become available
        CompletionHandler<Void> completion = new CompletionHandler<Void>() {
            @Override
            public void completed(Void aVoid) {
                sendDeviceGroupRequest();
            }
            @Override
            public void failed(Exception exception, Void aVoid) {
                // On this path startup does not go on, so status stays UNINITIALIZED and
                // super.onStart is not called.
                getLogger().severeFmt("failed to wait for device group %s: %s",
                        state.gossipPeerGroup, exception);
            }
        };
        // The public collection URI is turned into the local form on this server's port before the
        // monitor watches it.
        URI uri = RestHelper.makeLocalUri(this.gossipPeerDevicesPublicUri, getServer().getPort());
        RestAvailabilityMonitor monitor = createAvailabilityMonitor(uri);
        monitor.setAllAvailableCompletion(completion);
        monitor.start();
    }

    private void setGossipPeerDevicesPublicUri() {
        // For a group "g1" this gives the public form of shared/resolver/device-groups/g1 followed
        // by DEVICES_URI_SUFFIX.
        this.gossipPeerDevicesPublicUri =
                RestHelper.makePublicUri(URI.create(RestHelper.buildUriPath(
                        "shared/resolver/device-groups",
                        this.state.gossipPeerGroup,
                        DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX)));
    }

    /**
     * GETs the device collection and replaces gossipPeerDevices with its items as a whole. A
     * failed GET keeps the old list, possibly null, and still runs processNewPeerDevices. It is
     * called from startup, from a group change in onPost, and when a POST notification arrives on
     * the device collection.
     */
    private void sendDeviceGroupRequest() {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceGroupDeviceCollectionState deviceCollection =
                        request.getTypedBody(DeviceGroupDeviceCollectionState.class);
                gossipPeerDevices = deviceCollection.items;
                processNewPeerDevices();
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("failed to get group contents from %s: %s",
                        request.getUri(), exception);
                processNewPeerDevices();
            }
        };
        URI uri = RestHelper.makeLocalUri(this.gossipPeerDevicesPublicUri,
                getServer().getPort());
        RestOperation request = RestOperation.create().setUri(uri)
                .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Drives the status from the peer list. UNINITIALIZED becomes ACTIVE when more than one
     * device, the local one included, is listed; otherwise it becomes UNPAIRED. A one-device group
     * therefore stays UNPAIRED. UNPAIRED with more than one device copies state from the
     * discoverer, or just activates if none is found. Any other status is left alone.
     */
    private void processNewPeerDevices() {
        if (this.state.status == Status.UNINITIALIZED) {
            RestRequestCompletion completion = new RestRequestCompletion(){
                @Override
                public void completed(RestOperation request) {
                    // super.onStart runs only after the status PATCH has finished, and the group
                    // resolver subscription is made only when that PATCH succeeded.
                    getLogger().fineFmt("state.status is %s.", state.status);
                    completeGossipWorkerStartupProcess();
                    subscribeToGroupResolver();
                }
                @Override
                public void failed(Exception exception, RestOperation request) {
                    getLogger().severeFmt("Failed to update local status! GossipWorker remains uninitialized. Exception: %s", RestHelper.throwableStackToString(exception));
                    completeGossipWorkerStartupProcess();
                }
            };
            // The status goes through a PATCH to this worker, not a field write, so onPatch runs
            // and drains any queued updates once ACTIVE.
            if ((this.gossipPeerDevices != null) && (this.gossipPeerDevices.size() > 1)) {
                setGossipWorkerStatus(Status.ACTIVE, completion);
            }
            else {
                setGossipWorkerStatus(Status.UNPAIRED, completion);
            }
        }

        else if ((this.state.status == Status.UNPAIRED) &&
                (this.gossipPeerDevices != null) &&
                (this.gossipPeerDevices.size() > 1)) {
            RestDeviceResolverDeviceState discoverer = getLocalHostDiscoverer();
            if (discoverer != null) {
                // PreferRemote is used when joining, the same mode onPost uses for an explicit
                // pairing request.
                runRemoteStateCopier(discoverer.deviceUri, Mode.PreferRemote);   
            }
            else {
                // No discoverer to copy state from, so simply set the
                // status to active.
                setGossipWorkerStatus(Status.ACTIVE, null);
            }
        }
    }

    /**
     * Runs the base class onStart that was held back until the gossip status was settled; an
     * exception is only logged.
     */
    private void completeGossipWorkerStartupProcess() {
        try {
            super.onStart(this.getServer());
        } catch (Exception e) {
            getLogger().warningFmt("onStart exception: %s", RestHelper.throwableStackToString(e));
        }
    }

    /**
     * Uses two completions. subscribeCompletion fires once the subscription exists and then GETs
     * the full group list, so entries made before the subscription are not missed.
     * notifyCompletion handles each later change notification, and both paths go to
     * handleResponseFromGroupResolver.
     */
    private void subscribeToGroupResolver() {
        RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                sendGroupResolverRequest();
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().severeFmt("subscribe failed to %s: %s", request.getUri(), exception);
            }
        };
        RestRequestCompletion notifyCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                handleResponseFromGroupResolver(request);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("bad notification from group resolver: %s", exception);
            }
        };
        RestOperation subscribe = RestOperation.create()
                .setUri(RestHelper.buildLocalUriSafe(getServer(), "shared/resolver/groups"))
                .setCompletion(subscribeCompletion);
        try {
            // The returned URI is needed for the unsubscribe in onShutdown; it stays null if
            // sendPostForSubscription throws.
            this.groupResolverSubscriptionUri =
                    sendPostForSubscription(subscribe, getServer(), notifyCompletion);
        }
        catch (Exception e) {
            getLogger().severeFmt("failed to subscribe to %s: %s",
                    subscribe.getUri(), e);
        }
    }

    /**
     * Full-state read; its response carries the GET method, so handleResponseFromGroupResolver
     * treats it as a complete list for reconciliation.
     */
    private void sendGroupResolverRequest() {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                handleResponseFromGroupResolver(request);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("failed to get group resolver contents: %s", exception);
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.buildLocalUriSafe(getServer(), "shared/resolver/groups"))
                .setCompletion(completion);
        sendGet(request);
    }

    /**
     * The response method chooses how the body is read. POST and DELETE carry one added or removed
     * group entry, while GET and PUT carry the whole resolver state. Any other method is ignored,
     * and so is a body that does not parse.
     */
    private void handleResponseFromGroupResolver(RestOperation response) {
        List<RestResolverGroupEntry> groupList = null;

        RestMethod respMethod = response.getMethod();
        if ((respMethod == RestMethod.POST) || (respMethod == RestMethod.DELETE)) {
            RestResolverGroupEntry entry = response.getTypedBody(RestResolverGroupEntry.class);
            if (entry == null) {
                return;
            }
            groupList = new ArrayList<>();
            groupList.add(entry);
        }
        else if ((respMethod == RestMethod.GET) || (respMethod == RestMethod.PUT)) {
            RestGroupResolverState resolverState = response.getTypedBody(RestGroupResolverState.class);
            if (resolverState == null) {
                return;
            }
            groupList = resolverState.items;
        }
        else {
            return;
        }

        // removalList and remosubList are kept in step: entry i of one pairs with entry i of the
        // other, which the unsubscribe loop below depends on.
        List<RestReference> additionList = new ArrayList<>();
        List<RestReference> removalList = new ArrayList<>(1);
        List<URI> remosubList = new ArrayList<>(1);
        synchronized (this.localWorkerInfoMap) {
            for (RestResolverGroupEntry groupEntry : groupList) {
                if (groupEntry.references == null) {
                    continue;
                }
                // Only these two groups matter, and which one listed a worker decides
                // isCollectionWorker for it.
                boolean isReplicatedGroup = groupEntry.groupName.equals("/mgmt/shared/replicated");
                boolean isCollectionGroup = groupEntry.groupName.equals("/mgmt/shared/collection-replicated");
                if ( ! isReplicatedGroup && ! isCollectionGroup) {
                    continue;
                }

                if (respMethod == RestMethod.DELETE) {
                    for (RestReference reference : groupEntry.references) {
                        // Only references that are in the map are unsubscribed; the stored
                        // subscriptionUri may still be null if the subscription POST never
                        // returned.
                        GossipedWorkerInfo info = this.localWorkerInfoMap.remove(reference);
                        if (info != null) {
                            removalList.add(reference);
                            remosubList.add(info.subscriptionUri);
                        }
                    }
                    // local worker unsubscribe handled later, outside of synchronized block
                }

                else if (respMethod == RestMethod.POST) {
                    for (RestReference reference : groupEntry.references) {
                        // A reference already in the map keeps its first isCollectionWorker value,
                        // even when a POST lists it under the other group.
                        if ( ! this.localWorkerInfoMap.containsKey(reference)) {
                            GossipedWorkerInfo info = new GossipedWorkerInfo();
                            info.isCollectionWorker = isCollectionGroup;
                            this.localWorkerInfoMap.put(reference, info);
                            additionList.add(reference);
                        }
                    }
                    // local worker subscribe handled later, outside of synchronized block
                }

                else if ((respMethod == RestMethod.GET) || (respMethod == RestMethod.PUT)) {

                    // gather all the current references of this type and compare them
                    // against the updated reference list
                    List<RestReference> currentList = new ArrayList<>();
                    // Reconciliation looks only at workers of the same kind as this entry. So a
                    // full list for the replicated group never removes collection workers.
                    // Example: the map holds collection workers A and B and the entry lists B and
                    // C, so A is removed and unsubscribed, and C is added.
                    for (Map.Entry<RestReference, GossipedWorkerInfo> workerEntry : this.localWorkerInfoMap.entrySet()) {
                        if (workerEntry.getValue().isCollectionWorker == isCollectionGroup) {
                            currentList.add(workerEntry.getKey());
                        }
                    }

                    for (RestReference reference : currentList) {
                        if ( ! groupEntry.references.contains(reference)) {
                            GossipedWorkerInfo info = this.localWorkerInfoMap.remove(reference);
                            if (info != null) {
                                removalList.add(reference);
                                remosubList.add(info.subscriptionUri);
                            }
                        }
                    }
                    for (RestReference reference : groupEntry.references) {
                        if ( ! this.localWorkerInfoMap.containsKey(reference)) {
                            GossipedWorkerInfo info = new GossipedWorkerInfo();
                            info.isCollectionWorker = isCollectionGroup;
                            this.localWorkerInfoMap.put(reference, info);
                            additionList.add(reference);
                        }
                    }
                    // local worker unsubscribe and subscribe handled later, outside of synchronized block
                }
            }
        }

        // Subscription requests are sent after the lock is released, so a quick notification does
        // not run while the map is held.
        int size = removalList.size();
        for (int idx = 0; idx < size; ++idx) {
            unsubscribeFromWorker(removalList.get(idx), remosubList.get(idx));
        }

        subscribeToLocalWorkers(additionList);

    }

    /**
     * The map entry is read again under the lock, because a removal may have happened since the
     * reference was added. It is skipped when the entry is gone or already has a subscriptionUri.
     * A finished subscription runs processNewLocalWorker, and each notification is routed with
     * this worker's reference.
     */
    private void subscribeToLocalWorkers(List<RestReference> additionList) {
        // Handle local worker subscribe differently, outside of the synchronized block,
        // in case we get an immediate response.
        for (RestReference workerReference : additionList) {
            GossipedWorkerInfo info;
            synchronized (this.localWorkerInfoMap) {
                info = this.localWorkerInfoMap.get(workerReference);
            }
            if ((info != null) && (info.subscriptionUri == null)) {
                RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation request) {
                        processNewLocalWorker(workerReference, info.isCollectionWorker);
                    }
                    @Override
                    public void failed(Exception exception, RestOperation request) {
                        getLogger().severeFmt("subscribe failed to %s: %s", request.getUri(), exception);
                    }
                };
                RestRequestCompletion notifyCompletion = new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation request) {
                        handleNotificationFromLocalWorker(request, workerReference);
                    }
                    @Override
                    public void failed(Exception exception, RestOperation request) {
                        getLogger().warningFmt("bad notification from %s: %s", request.getUri(), exception);
                    }
                };
                RestOperation subscribe = RestOperation.create()
                        .setUri(RestHelper.makeLocalUri(workerReference.link, getServer().getPort()))
                        .setCompletion(subscribeCompletion);
                try {
                    // subscriptionUri is written outside the map lock; it stays null if the POST
                    // throws, which lets a later list try again.
                    info.subscriptionUri =
                            sendPostForSubscription(subscribe, getServer(), notifyCompletion);
                }
                catch (Exception e) {
                    getLogger().severeFmt("failed to subscribe to %s: %s",
                            subscribe.getUri(), e);
                }
            }
        }
    }

    /**
     * Only collection workers seen while ACTIVE get extra work: startHelper handles the
     * collection, then POSTs to it that were parked in futureUpdates are replayed. Any other case
     * does nothing.
     */
    private void processNewLocalWorker(RestReference workerReference,
            boolean isCollectionWorker) {
        if ((this.state.status == Status.ACTIVE) && isCollectionWorker) {
            this.startHelper.processLocalCollection(workerReference);
            addCollectionResourcesFromPeers(workerReference);
        }
    }

    /**
     * The map entry has already been removed by the caller, so a failed unsubscribe is only logged
     * at info level.
     */
    private void unsubscribeFromWorker(RestReference workerReference,
            URI subscriptionUri) {
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(workerReference.link, getServer().getPort()));
        try {
            sendDeleteForSubscription(request, subscriptionUri);
        }
        catch (Exception e) {
            getLogger().infoFmt("unsubscribe %s: %s", request.getUri(), e);
        }
    }

    /**
     * Turns a local change into a GossipedResourceUpdate for the peers. The device-collection
     * check comes before the UNPAIRED check, so peer list changes are tracked while unpaired. A
     * POST there refetches the list and can then move the status from UNPAIRED to pairing.
     */
    private void handleNotificationFromLocalWorker(RestOperation notification,
            RestReference workerReference) {

        // Ignore notifications until the peer devices are known.
        if (this.gossipPeerDevices == null) {
            return;
        }

        // Update the peer list when the device group changes.
        if (workerReference.link.equals(this.gossipPeerDevicesPublicUri)) {
            updateGossipPeerDevices(notification);
        }

        if (this.state.status == Status.UNPAIRED) {
            return;
        }

        String referer = notification.getReferer();
        // sendUpdateToLocalWorker sets the referer to this worker's URI. Changes that this worker
        // applied for a peer are therefore not sent back out, which stops updates from bouncing
        // between devices.
        if ((referer != null) && referer.equals(getUri().toString())) {
            return;
        }
        GossipedResourceUpdate resourceUpdate = new GossipedResourceUpdate();
        resourceUpdate.workerReference = workerReference;
        resourceUpdate.method = notification.getMethod();
        resourceUpdate.body = notification.getBodyAsString();
        AuthTokenItemState tokenState = notification.getXF5AuthTokenState();
        // The caller's identity travels in one of two forms: the basic auth user when there is no
        // token, or user and group references from the token. An empty group list becomes null, so
        // getXF5AuthTokenState on the receiving side builds a token only when something is set.
        if (tokenState == null) {
            resourceUpdate.runAsUser = notification.getAuthUser();
        }
        else {
            resourceUpdate.userReference = tokenState.user;
            resourceUpdate.groupReferences = tokenState.groupReferences;
            if ((resourceUpdate.groupReferences != null) && resourceUpdate.groupReferences.isEmpty()) {
                resourceUpdate.groupReferences = null;
            }
        }
        resourceUpdate.coordinationId = notification.getCoordinationId();
        resourceUpdate.isRollbackRequest = notification.isRollbackRequest();

        // If the notification has a coordination ID, send a coordination task message
        // to the peers before queuing the resource update for delivery to the peers.
        if (resourceUpdate.coordinationId != null) {
            this.taskHelper.sendCoordinationTaskToPeers(resourceUpdate.coordinationId);
        }
        // A true result means the special case has taken over and will send later from its GET
        // completion, so sending here would duplicate it.
        if ( ! handleSpecialCaseFromLocalWorker(resourceUpdate)) {
            sendResourceUpdateToPeers(resourceUpdate);
        }
    }

    /**
     * Returns true if we forward the update to peers because of a special case,
     * which is when we have a non-delete notification for the users or device
     * group key pair worker path that needs the full state incorporated in the body.
     *
     * @param resourceUpdate the update notification
     */
    private boolean handleSpecialCaseFromLocalWorker(GossipedResourceUpdate resourceUpdate) {

        // Whatever the path, a rollback POST is rewritten to PUT before the path checks, so it
        // reaches peers as a PUT.
        if (resourceUpdate.method == RestMethod.DELETE) {
            // We do not have to check for the special cases on a DELETE.
            return false;
        }

        if ((resourceUpdate.method == RestMethod.POST)
                && resourceUpdate.isRollbackRequest) {
            resourceUpdate.method = RestMethod.PUT;
        }

        // The link path is turned into local form and normalized before it is compared with the
        // two special paths.
        String path = RestHelper.normalizeUriPath(
                RestHelper.makeLocalPath(resourceUpdate.workerReference.link.getPath()));

        if (path == null) {
            return false;
        }
        if ( ! isUsersWorkerPath(path)
                && ! isDeviceGroupKeyPairPath(path)) {
            return false;
        }
        final RestWorkerState parsedBody =
                RestOperation.fromJson(resourceUpdate.body, RestWorkerState.class);
        // A body without a selfLink is not special-cased and is sent as the notification gave it.
        if ((parsedBody == null) || (parsedBody.selfLink == null)) {
            return false;
        }

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                RestWorkerState newState = request.getTypedBody(RestWorkerState.class);
                // Example: the notification body is at generation 7 and the GET returns generation
                // 7, so the full stored state replaces the body. If the GET returns 8, the
                // notification body is kept. Either way the update is sent.
                if (parsedBody.generation == newState.generation) {
                    // if the generation is the same in both state objects,
                    // we can assume the body contains the whole state.
                    resourceUpdate.body = request.getBodyAsString();
                }
                sendResourceUpdateToPeers(resourceUpdate);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("failed to get %s: %s", request.getUri(), exception);
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(parsedBody.selfLink, getServer().getPort()))
                .setCompletion(completion);

        getLogger().fineFmt("sending special-case get for %s", request.getUri());
        sendGet(request);
        // Sending now happens in the GET completion, so the caller must not also send.
        return true;
    }

    /**
     * Call with a normalized path.
     */
    private boolean isUsersWorkerPath(String normalizedPath) {
        // Both sides are passed through normalizeUriPath, so only normalized forms are compared.
        return normalizedPath.equals(RestHelper
                .normalizeUriPath(WellKnownPorts.AUTHZ_USERS_WORKER_URI_PATH));
    }

    /**
     * Call with a normalized path.
     */
    private boolean isDeviceGroupKeyPairPath(String normalizedPath) {
        return normalizedPath.equals(RestHelper
                .normalizeUriPath("shared/device-group-key-pairs"));
    }

    /**
     * Queues the same update array to every peer except the local device and any device not in
     * ACTIVE state. It reads gossipPeerDevices directly; handleNotificationFromLocalWorker returns
     * early while that list is null.
     */
    protected void sendResourceUpdateToPeers(GossipedResourceUpdate... resourceUpdates) {
        for (RestDeviceResolverDeviceState deviceState : this.gossipPeerDevices) {
            // skip myself
            if (RestHelper.isLocalHost(deviceState.machineId, deviceState.httpsPort)) {
                continue;
            }
            // only include active peers in the list
            if (deviceState.state != IdentifiedDeviceState.State.ACTIVE) {
                continue;
            }
            this.updateSender.sendResourceUpdateToPeer(deviceState.deviceUri, resourceUpdates);
        }
    }

    protected void sendResourceUpdateToPeer(URI deviceUri,
            GossipedResourceUpdate... updates) {
        // Unlike sendResourceUpdateToPeers, this applies no local-host or device-state filter.
        this.updateSender.sendResourceUpdateToPeer(deviceUri, updates);
    }

    protected List<RestDeviceResolverDeviceState> getGossipPeerDevices() {
        return this.gossipPeerDevices;
    }

    @Override
    public void onGet(RestOperation request) {
        // Builds a snapshot of the map under its lock, split by kind, so the response is not built
        // from a map that is changing.
        List<RestReference> restWorkers = new ArrayList<>();
        List<RestReference> collectionWorkers = new ArrayList<>();
        synchronized (this.localWorkerInfoMap) {
            for (Map.Entry<RestReference, GossipedWorkerInfo> entry : this.localWorkerInfoMap.entrySet()) {
                if (entry.getValue().isCollectionWorker) {
                    collectionWorkers.add(entry.getKey());
                }
                else {
                    restWorkers.add(entry.getKey());
                }
            }
        }
        // Resources with parked updates are shown as pendingUpdateReferences built from
        // futureUpdates.getResources().
        Set<URI> uris = this.futureUpdates.getResources();
        List<RestReference> toUpdateReferences = new ArrayList<>(uris.size());
        for (URI uri : uris) {
            toUpdateReferences.add(new RestReference(uri));
        }

        // Do not return gossipPeerDevices in the default state. To see
        // gossipPeerDevices, use oData $select=gossipPeerDevices.
        this.state.restWorkerReferences = restWorkers;
        this.state.collectionWorkerReferences = collectionWorkers;
        this.state.pendingUpdateReferences = toUpdateReferences;
        request.setBody(this.state);
        request.complete();
    }

    @Override
    public void onPost(RestOperation request) {
        // POST has three roles, checked in order: join a group by copying state, change or leave
        // the group, or take updates and copy requests from peers.
        GossipWorkerState postState = request.getTypedBody(GossipWorkerState.class);
        if (postState == null) {
            request.fail(new IllegalArgumentException("invalid post body"));
            return;
        }
        // Joining: allowed only while UNPAIRED and only when both a group and a source are given.
        // Here copyStateFrom must parse as a URI, whereas the third branch resolves it as a peer
        // id.
        if ((postState.gossipPeerGroup != null)
                && (postState.copyStateFrom != null)
                && (this.state.status == Status.UNPAIRED)) {
            URI deviceUri = null;
            try {
                deviceUri = new URI(postState.copyStateFrom);
            } catch (Exception e) {
                request.fail(e);
                return;
            }
            // Status is set directly to SYNCHRONIZING, so the processNewPeerDevices run after the
            // device fetch finds a status it leaves alone.
            this.state.status = Status.SYNCHRONIZING;
            this.state.gossipPeerGroup = postState.gossipPeerGroup;
            this.gossipPeerDevices = null;
            setGossipPeerDevicesPublicUri();
            // The client gets its reply before the device fetch and the state copy start; both run
            // asynchronously.
            completePost(request, this.state, this.state);
            sendDeviceGroupRequest();
            runRemoteStateCopier(deviceUri, Mode.PreferRemote);
            return;
        }
        // A peerGroup value that does not equal our gossipPeerGroup is
        // considered a request to change groups.
        if ((postState.gossipPeerGroup != null)
                && !postState.gossipPeerGroup.equals(this.state.gossipPeerGroup)) {
            // A group change is refused until startup has settled the status, since the startup
            // chain is still using the peer group.
            if (this.state.status == Status.UNINITIALIZED) {
                getLogger().warningFmt("Gossip initialization error: Request to change group from %s to %s, by %s",
                        this.state.gossipPeerGroup,
                        postState.gossipPeerGroup,
                        request.getReferer());
                request.fail(new IllegalArgumentException("GossipWorker uninitialized"));
                return;
            }
            // Example: ACTIVE in g1, and a POST names g2. Status becomes UNPAIRED, peers are
            // cleared and g2 devices are fetched. If g2 lists two or more devices,
            // processNewPeerDevices copies from the discoverer or sets ACTIVE.
            this.state.status = Status.UNPAIRED;
            this.gossipPeerDevices = null;
            getLogger().fineFmt("Set gossipPeerGroup to %s", postState.gossipPeerGroup);
            // An empty group name means leave any group; with no collection URI, peer
            // notifications no longer match.
            if (postState.gossipPeerGroup.isEmpty()) {
                this.state.gossipPeerGroup = null;
                this.gossipPeerDevicesPublicUri = null;
            }
            else {
                this.state.gossipPeerGroup = postState.gossipPeerGroup;
                setGossipPeerDevicesPublicUri();
                sendDeviceGroupRequest();
            }
            completePost(request, this.state, this.state);
            return;
        }

        // The stat suffix is "." plus the sender machine id, or ".null" when the sender did not
        // send one.
        String suffix = "." + (postState.senderMachineId == null ? "null" :
            postState.senderMachineId.toString());
        if (postState.update != null) {
            updateRelativeStat(UPDATES_RECEIVED_STAT + suffix, 1.0);
            // The sender id is stamped on each update so addConflict can record which machine the
            // remote state came from.
            postState.update.senderMachineId = postState.senderMachineId;
            // isLocked is false because a fresh update must take the per-resource lock itself.
            processUpdateFromRemotePeer(postState.update, false);
        }
        if (postState.updates != null) {
            updateRelativeStat(UPDATES_RECEIVED_STAT + suffix, 1.0);
            for (GossipedResourceUpdate update : postState.updates) {
                update.senderMachineId = postState.senderMachineId;
                processUpdateFromRemotePeer(update, false);
            }
        }
        if (postState.copyStateFrom != null) {
            URI deviceUri = null;
            try {
                // Here copyStateFrom is a machine id or address, resolved to a device URI; an
                // unknown or local peer fails the request.
                deviceUri = getRemoteDeviceUri(postState.copyStateFrom);
            } catch (Exception e) {
                request.fail(e);
                return;
            }
            runRemoteStateCopier(deviceUri, Mode.PreferHighGeneration);
        }
        // The reply does not wait for updates to be applied; each runs, or is queued, on its own.
        request.complete();
    }

    /**
     * setGossipWorkerStatus uses this to change status. Any status value is taken as is, and a
     * PATCH without one leaves status unchanged. The queue flush always follows the reply and
     * drains only while the status is ACTIVE.
     */
    @Override
    public void onPatch(RestOperation request) {
        GossipWorkerState patchState = request.getTypedBody(GossipWorkerState.class);
        if (patchState == null) {
            request.fail(new IllegalArgumentException("invalid patch body"));
            return;
        }
        if (patchState.status != null) {
            this.state.status = patchState.status;
        }
        completePatch(request, this.state, this.state);
        flushUpdateQueue();
    }

    private void processUpdateFromRemotePeer(GossipedResourceUpdate update,
            boolean isLocked) {

        // An update without a worker reference but with both a body and a coordination id carries
        // coordination task state, not a resource change.
        if (RestReference.isNullOrEmpty(update.workerReference)) {
            if (update.body != null) {
                if (update.coordinationId != null) {
                    this.taskHelper.noteCoordinationTaskState(update.body);
                    return;
                }
                getLogger().infoFmt("Received update missing workerReference");
            }
            return;
        }

        // Every update is reduced to its generation and selfLink, which drive ordering, locking
        // and conflict checks below.
        RestWorkerState updateState = RestOperation.fromJson(update.body, RestWorkerState.class);

        // bodies from collection workers do not include a selfLink
        if (updateState.selfLink == null) {
            updateState.selfLink = RestHelper.makePublicUri(update.workerReference.link);
        }

        // When the selfLink differs from the worker link, the update targets an item inside a
        // collection. A DELETE of such an item counts as one generation past the body, so a body
        // at generation 4 means the delete aims at 5.
        boolean isCollectionWorker = ! update.workerReference.link.equals(updateState.selfLink);
        if (isCollectionWorker && (update.method == RestMethod.DELETE)) {
            ++updateState.generation;
        }

        // Deferral happens before the lock is taken, so flushUpdateQueue later processes these
        // with isLocked false.
        if (this.state.status != Status.ACTIVE) {
            getLogger().fineFmt("update deferred: %s generation %s",
                    updateState.selfLink, updateState.generation);
            this.unprocessedUpdates.add(update);
            return;
        }

        if ( ! isLocked) {
            // A false result means another update for the same selfLink holds the lock; this one
            // was saved and will be handed back by unlockResource. Scheduled continuations pass
            // isLocked true because the lock was passed to them.
            if ( ! this.unprocessedUpdates.lockResourceOrSaveUpdate(update, updateState)) {
                getLogger().fineFmt("resource locked: %s generation %s",
                        updateState.selfLink, updateState.generation);
                return;
            }
        }

        GossipedWorkerInfo info;
        synchronized (this.localWorkerInfoMap) {
            info = findLocalWorkerState(update.workerReference);
            if (info == null) {
                getLogger().fineFmt("worker not found: %s", update.workerReference.link.getPath());
                // No local worker matches the path yet; the update is parked with haveWorker false
                // and the resource is unlocked.
                addFutureUpdate(updateState, update, false);
                return;
            }
        }

        if (update.method == RestMethod.DELETE) {
            processDeleteFromRemotePeer(update, updateState, info.isCollectionWorker);
            return;
        }
        sendUpdateToLocalWorker(update, updateState);
    }

    /**
     * For PUT or PATCH, the body's generation is set one below the target: a remote update at
     * generation 6 is sent with generation 5. A POST goes to the worker link, while any other
     * method goes to the resource selfLink. Success moves on to the next generation, and failure
     * goes to processFailedUpdateFromLocalWorker for analysis.
     */
    private void sendUpdateToLocalWorker(GossipedResourceUpdate update,
            RestWorkerState updateState) {

        String body = update.body;

        // PUT or PATCH updates replace the generation in the body
        // with one lower than the target generation
        if ((update.method == RestMethod.PUT) || (update.method == RestMethod.PATCH)) {
            body = RestHelper.replaceGenerationInJsonBody(body, updateState.generation - 1);
        }

        URI workerUri = (update.method == RestMethod.POST) ? update.workerReference.link : updateState.selfLink;
        long expirationMillis = RestHelper.getCurrentTimeInMillis() + TimeUnit.MINUTES.toMillis(LOCAL_UPDATE_LIFETIME_MINUTES);
        RestOperation request = RestOperation.create()
                .setMethod(update.method)
                .setUri(makeLocalUri(workerUri))
                .setBody(body)
                .setXF5AuthTokenState(getXF5AuthTokenState(update))
                .setReferer(getUri().toString())
                .setCoordinationId(update.coordinationId)
                .setRollbackRequest(update.isRollbackRequest)
                .setExpiration(new Date(expirationMillis));
        if (update.runAsUser != null) {
            // The run-as user is sent as basic authorization with an empty password.
            request.setBasicAuthorization(update.runAsUser, "");
        }

        request.setCompletion(new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                sendingUpdateCount.decrementAndGet();
                getLogger().fineFmt("applied %s %s %s",
                        request.getMethod(), updateState.selfLink, updateState.generation);
                processNextUpdate(update, updateState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                sendingUpdateCount.decrementAndGet();
                processFailedUpdateFromLocalWorker(update, updateState, exception);
            }
        });

        // The count goes up before the send, so a completion that runs at once cannot drive it
        // below zero.
        sendingUpdateCount.incrementAndGet();
        this.taskHelper.sendRequest(request);
    }

    /**
     * Builds a token only when the update carried user or group references; returns null
     * otherwise, so setXF5AuthTokenState gets null.
     */
    private AuthTokenItemState getXF5AuthTokenState(GossipedResourceUpdate update) {
        if ((update.userReference == null) && (update.groupReferences == null)) {
            return null;
        }
        AuthTokenItemState tokenState = new AuthTokenItemState();
        tokenState.user = update.userReference;
        tokenState.groupReferences = update.groupReferences;
        return tokenState;
    }

    /**
     * Maps a device URI to its peer machine id to pick the stat suffix. Without a match, or with
     * no peer list yet, the suffix is ".null".
     */
    public void updateSendCountStat(URI deviceUri, boolean isComplete) {
        String suffix = ".null";
        if (this.gossipPeerDevices != null) {
            for (RestDeviceResolverDeviceState deviceState : this.gossipPeerDevices) {
                if ((deviceState.deviceUri != null)
                        && (deviceState.machineId != null)
                        && deviceState.deviceUri.equals(deviceUri)) {
                    suffix = "." + deviceState.machineId.toString();
                    break;
                }
            }
        }
        if (isComplete) {
            updateRelativeStat(UPDATES_SENT_OK_STAT + suffix, 1.0);
        }
        else {
            updateRelativeStat(UPDATES_SENT_FAILED_STAT + suffix, 1.0);
        }
    }

    private void processFailedUpdateFromLocalWorker(GossipedResourceUpdate update,
            RestWorkerState updateState, Exception updateException) {

        URI localUri = RestHelper.makeLocalUri(updateState.selfLink, getServer().getPort());
        // A generation at or below 0, or any DELETE, is recorded as UPDATE_FAILED without looking
        // at the local state.
        if ((updateState.generation <= 0) || (update.method == RestMethod.DELETE)) {
            getLogger().warningFmt("update %s: %s failed: %s",
                    localUri, update.method, updateException);
            addConflict(ConflictType.UPDATE_FAILED, updateState.selfLink,
                    update, null, updateException);
            return;
        }
        // get the current local state to analyze the failure
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                RestWorkerState currentState = request.getTypedBody(RestWorkerState.class);
                if (currentState.generation > updateState.generation) {
                    getLogger().fineFmt("update %s: ignore %s with generation %s because current generation is %s",
                            request.getUri(), update.method, updateState.generation, currentState.generation);
                    ignoreUpdate(update, updateState.selfLink);
                    return;
                }
                // The exact-predecessor check must come before the less-than check, or a normal
                // failure would be parked as a wait.
                if (currentState.generation + 1 == updateState.generation) {
                    getLogger().warningFmt("Failed to update %s to generation %s: %s",
                            request.getUri(), updateState.generation, updateException);
                    addConflict(ConflictType.UPDATE_FAILED, updateState.selfLink,
                            update, null, updateException);
                    return;
                }
                if (currentState.generation < updateState.generation) {
                    getLogger().infoFmt("update %s: waiting for generations between %s and %s",
                            request.getUri(), currentState.generation, updateState.generation);
                    addFutureUpdate(updateState, update, true);
                    return;
                }
                if (isEquivalentState(request, update.body)) {
                    getLogger().fineFmt("update %s: %s is a duplicate message at generation %s",
                            request.getUri(), update.method, updateState.generation);
                    processNextUpdate(update, updateState);
                    return;
                }
                getLogger().warningFmt("update %s: conflict at generation %s",
                        request.getUri(), currentState.generation);
                addConflict(ConflictType.CONFLICT, updateState.selfLink,
                        update, request.getBodyAsString(), null);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                // Only a KeyNotFoundException for a target above generation 1 can be looked at
                // further; anything else is UPDATE_FAILED.
                if ((updateState.generation <= 1)
                        || ! (exception instanceof KeyNotFoundException)) {
                    getLogger().warningFmt("update %s: cannot update or get resource: %s",
                            request.getUri(), updateException);
                    addConflict(ConflictType.UPDATE_FAILED, updateState.selfLink,
                            update, null, updateException);
                    return;
                }
                KeyNotFoundException knf = (KeyNotFoundException) exception;
                // Example with a deleted resource and target 5: deleted at 7 is ignored, deleted
                // at 5 is a conflict, and deleted at 4 fails a POST or conflicts for any other
                // method. Deleted at 2, or not marked deleted, waits in futureUpdates.
                if (knf.isDeleted && (knf.generation > updateState.generation)) {
                    getLogger().fineFmt("update %s: ignore %s with generation %s because current (deleted) generation is %s",
                            request.getUri(), update.method, updateState.generation, knf.generation);
                    ignoreUpdate(update, updateState.selfLink);
                    return;
                }
                if (knf.isDeleted && (knf.generation == updateState.generation)) {
                    getLogger().warningFmt("update %s: conflict at (deleted) generation %s",
                            request.getUri(), knf.generation);
                    addConflict(ConflictType.CONFLICT, updateState.selfLink,
                            update, null, exception);
                    return;
                }
                if (knf.isDeleted && (knf.generation + 1 == updateState.generation)) {
                    if (update.method == RestMethod.POST) {
                        getLogger().warningFmt("Failed to re-post %s to generation %s: %s",
                                request.getUri(), updateState.generation, updateException);
                        addConflict(ConflictType.UPDATE_FAILED, updateState.selfLink,
                                update, null, updateException);
                        return;
                    }
                    getLogger().warningFmt("update %s: conflict after deleted generation %s",
                            request.getUri(), knf.generation);
                    addConflict(ConflictType.CONFLICT, updateState.selfLink,
                            update, null, exception);
                    return;
                }
                getLogger().infoFmt("update %s: waiting for generations between %s and %s",
                        request.getUri(), knf.generation, updateState.generation);
                addFutureUpdate(updateState, update, true);
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(localUri)
                .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Compares local and remote bodies while ignoring the RestWorkerState base fields; any
     * exception from the differencer counts as not equal.
     */
    private boolean isEquivalentState(RestOperation localState, String remoteState) {
        RestOperation remoteOperation = RestOperation.create().setBody(remoteState);
        try {
            RestWorkerStateDifferenceResult diff = RestWorkerStateDifferencer.create()
                    .setIgnoreRestWorkerStateFields(true)
                    .setStateA(localState)
                    .setStateB(remoteOperation)
                    .start().getResult();
            if (diff.result == RestWorkerStateDifferenceResult.EqualityResult.EQUAL) {
                return true;
            }
        } catch (Exception e) {
            // not equal
        }
        return false;
    }

    /**
     * Reads the local resource before deleting it. Example, delete at target generation 5: local 6
     * is ignored, local 5 is a conflict, and local 3 or lower waits. Only local 4 gets the DELETE
     * sent.
     */
    private void processDeleteFromRemotePeer(GossipedResourceUpdate update,
            RestWorkerState updateState, boolean isCollectionWorker) {

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                RestWorkerState currentState = request.getTypedBody(RestWorkerState.class);
                if (currentState.generation > updateState.generation) {
                    getLogger().warningFmt("delete %s: ignore generation %s  because current generation is %s",
                            request.getUri(), updateState.generation, currentState.generation);
                    ignoreUpdate(update, updateState.selfLink);
                    return;
                }
                if (currentState.generation == updateState.generation) {
                    getLogger().warningFmt("delete %s: conflict at generation %s",
                            request.getUri(), currentState.generation);
                    addConflict(ConflictType.CONFLICT, updateState.selfLink,
                            update, request.getBodyAsString(), null);
                    return;
                }
                if (currentState.generation + 1 < updateState.generation) {
                    getLogger().infoFmt("delete %s: waiting for generations between %s and %s",
                            request.getUri(), currentState.generation, updateState.generation);
                    addFutureUpdate(updateState, update, true);
                    return;
                }
                sendUpdateToLocalWorker(update, updateState);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
                // A missing resource is checked through its deleted marker. Deleted at 6 is
                // ignored, while deleted at 5 or 4 counts as already done and moves on. Anything
                // else waits.
                if (exception instanceof KeyNotFoundException) {
                    KeyNotFoundException knf = (KeyNotFoundException) exception;
                    if (knf.isDeleted && (knf.generation > updateState.generation)) {
                        getLogger().fineFmt("delete %s: ignore generation %s because current generation is %s",
                                request.getUri(), updateState.generation, knf.generation);
                        ignoreUpdate(update, updateState.selfLink);
                        return;
                    }
                    if (knf.isDeleted && (knf.generation == updateState.generation)) {
                        getLogger().fineFmt("delete %s: duplicate delete at generation %s",
                                request.getUri(), updateState.generation);
                        processNextUpdate(update, updateState);
                        return;
                    }
                    if (knf.isDeleted && (knf.generation + 1 == updateState.generation)) {
                        getLogger().fineFmt("delete %s: local generation %s, remote generation %s",
                                request.getUri(), knf.generation, updateState.generation);
                        processNextUpdate(update, updateState);
                        return;
                    }
                    getLogger().infoFmt("delete %s: waiting for generations between %s and %s",
                            request.getUri(), knf.generation, updateState.generation);
                    addFutureUpdate(updateState, update, true);
                }
                else {
                    getLogger().fineFmt("delete %s: get failed: %s",
                            request.getUri(), exception);
                    // A failed GET that is not KeyNotFoundException drops the delete and releases
                    // the lock.
                    ignoreUpdate(update, updateState.selfLink);
                }
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(RestHelper.makeLocalUri(updateState.selfLink, getServer().getPort()))
                .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Matches on URI path only, so a reference whose link carries a peer's host still finds the
     * local entry. The scan is linear, and the caller must hold the localWorkerInfoMap lock.
     */
    private GossipedWorkerInfo findLocalWorkerState(RestReference workerReference) {
        String workerPath = workerReference.link.getPath();
        for (Map.Entry<RestReference, GossipedWorkerInfo> entry : this.localWorkerInfoMap.entrySet()) {
            if (workerPath.equals(entry.getKey().link.getPath())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void addConflict(ConflictType type, URI resourceLink, GossipedResourceUpdate remoteUpdate,
            String localState, Exception exception) {

        // Records the remote update and, when given, the local body or the exception stack text.
        GossipConflictState conflict = new GossipConflictState();
        conflict.type = type;
        conflict.remoteMachineId = remoteUpdate.senderMachineId;
        conflict.workerReference = remoteUpdate.workerReference;
        conflict.method = remoteUpdate.method;
        conflict.remoteState = remoteUpdate.body;
        conflict.localState = localState;
        if (exception != null) {
            conflict.exception = RestHelper.throwableStackToString(exception);
        }
        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri("shared/gossip-conflicts"))
                .setBody(conflict);
        // Posted without a completion; processing of the resource goes on whether or not the
        // conflict record is stored.
        sendPost(request);

        // A conflict ends this update: its coordination task is completed and the resource lock is
        // released.
        processUpdateComplete(remoteUpdate);
        unlockResource(resourceLink);
    }

    /**
     * After generation N is applied, the parked update for N+1 is scheduled and keeps the lock.
     * Example: with 5 applied and 6 parked, 6 is scheduled. If only 8 is parked, the resource is
     * logged as still in conflict and unlocked.
     */
    private void processNextUpdate(GossipedResourceUpdate update, RestWorkerState currentState) {
        processUpdateComplete(update);

        // if there is an update for the next generation, schedule the update to be processed
        GossipedResourceUpdate nextUpdate = this.futureUpdates.remove(currentState.selfLink, currentState.generation + 1);
        if (nextUpdate != null) {
            getLogger().fineFmt("process %s generation %s from future updates",
                    currentState.selfLink, currentState.generation + 1);
            // The return skips unlockResource because the lock now belongs to the scheduled
            // update.
            scheduleProcessUpdateFromRemotePeer(nextUpdate);
            return;
        }

        // if this resource link is represented in the other collection,
        // a conflict still exists and needs to be resolved
        if (this.futureUpdates.haveResource(currentState.selfLink)) {
            getLogger().fineFmt("process %s: still in conflict at generation %s",
                    currentState.selfLink, currentState.generation);
        }
        unlockResource(currentState.selfLink);
    }

    /**
     * Ends an update without applying it: the coordination task is completed and the lock
     * released.
     */
    private void ignoreUpdate(GossipedResourceUpdate update, URI selfLink) {
        // This update to selfLink is ignored and processing for this resource
        // is complete.
        processUpdateComplete(update);
        unlockResource(selfLink);
    }

    private void addFutureUpdate(RestWorkerState updateState, GossipedResourceUpdate update,
            boolean haveWorker) {

        // haveWorker is false when no local worker matched; either way the lock is released so
        // other updates for the resource can proceed.
        this.futureUpdates.add(updateState, update, haveWorker);
        unlockResource(updateState.selfLink);
    }

    private void unlockResource(URI selfLink) {
        // Either returns the next saved update for this selfLink, keeping the lock for it, or
        // unlocks the resource when none is waiting.
        GossipedResourceUpdate nextUpdate = this.unprocessedUpdates.getUpdateOrUnlockResource(selfLink);
        if (nextUpdate != null) {
            scheduleProcessUpdateFromRemotePeer(nextUpdate);
        }
    }

    private void scheduleProcessUpdateFromRemotePeer(final GossipedResourceUpdate nextUpdate) {
        // Runs in a separate task with zero delay rather than inside the current completion, and
        // with isLocked true because the lock was passed on.
        scheduleTaskOnce(new Runnable() {
            @Override
            public void run() {
                processUpdateFromRemotePeer(nextUpdate, true);                
            }
        }, 0);
    }

    private void processUpdateComplete(GossipedResourceUpdate update) {
        // Only updates that carry a coordination id report completion to taskHelper.
        if (update.coordinationId != null) {
            this.taskHelper.updateComplete(update.coordinationId);
        }
    }

    @Override
    public void onShutdown() {
        // futureUpdates is shut down and set to null, and the stats timer is cancelled. Only the
        // group resolver subscription is removed here; local worker subscriptions are not.
        this.futureUpdates.shutdown();
        this.futureUpdates = null;
        if (this.statsPusherTask != null) {
            this.statsPusherTask.cancel();
        }
        if (this.groupResolverSubscriptionUri != null) {
            RestOperation request = RestOperation.create()
                    .setUri(RestHelper.buildLocalUriSafe(getServer(), "shared/resolver/groups"));
            try {
                sendDeleteForSubscription(request, this.groupResolverSubscriptionUri);
            }
            catch (Exception e) {
                getLogger().warningFmt("failed to unsubscribe from %s: %s", request.getUri(), e);
            }
        }
        super.onShutdown();
    }

    /**
     * A POST on the device collection refetches the whole list. For other methods the entry with
     * the same uuid is replaced by the notified state; a DELETE removes it instead and drops that
     * peer's outgoing queue. A uuid not in the list is not added. The new list replaces the field
     * in a single assignment.
     */
    private void updateGossipPeerDevices(RestOperation notification) {
        RestMethod method = notification.getMethod();
        if (method == RestMethod.POST) {
            sendDeviceGroupRequest();
            return;
        }
        RestDeviceResolverDeviceState deviceState =
                notification.getTypedBody(RestDeviceResolverDeviceState.class);
        if ((deviceState == null) || (deviceState.uuid == null) ||
                (this.gossipPeerDevices == null)) {
            return;
        }
        List<RestDeviceResolverDeviceState> newDevices = new ArrayList<>(this.gossipPeerDevices.size());
        for (RestDeviceResolverDeviceState item : this.gossipPeerDevices) {
            if (item.uuid.equals(deviceState.uuid)) {
                if (method == RestMethod.DELETE) {
                    this.updateSender.deletePeerQueue(item.deviceUri);
                }
                else {
                    newDevices.add(deviceState);
                }
            }
            else {
                newDevices.add(item);
            }
        }
        this.gossipPeerDevices = newDevices;
    }

    /**
     * Uses two passes. The first finds the local device and reads its DISCOVERER_PROPERTY as a
     * uuid string. The second returns the device with that uuid. It returns null when there is no
     * local entry, no property, or no match. Nothing here excludes the local device itself.
     */
    private RestDeviceResolverDeviceState getLocalHostDiscoverer() {
        String discovererUuid = null;
        if (this.gossipPeerDevices != null) {
            for (RestDeviceResolverDeviceState deviceState : this.gossipPeerDevices) {
                if (RestHelper.isLocalHost(deviceState.machineId, deviceState.httpsPort)) {
                    if (deviceState.properties != null) {
                        Object value = deviceState.properties.get(
                                DeviceGroupCollectionWorker.DISCOVERER_PROPERTY);
                        if (value != null) {
                            discovererUuid = value.toString();
                        }
                    }
                    break;
                }
            }
        }
        if (discovererUuid != null) {
            for (RestDeviceResolverDeviceState deviceState : this.gossipPeerDevices) {
                if (deviceState.uuid.toString().equals(discovererUuid)) {
                    return deviceState;
                }
            }
        }
        return null;
    }

    private void runRemoteStateCopier(URI deviceUri, Mode mode) {
        getLogger().infoFmt("Copying state from %s.", deviceUri);
        // SYNCHRONIZING is set through a PATCH before the copy starts, so incoming updates queue
        // while the copy runs.
        setGossipWorkerStatus(Status.SYNCHRONIZING, null);
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // Only a finished copy sets ACTIVE, and that PATCH drains queued updates through
                // onPatch.
                getLogger().infoFmt("Done copying state from %s.", deviceUri);
                setGossipWorkerStatus(Status.ACTIVE, null);
            }
            @Override
            public void failed(Exception exception, RestOperation request) {
            }
        };
        RestOperation request = RestOperation.create()
                .setUri(getUri()).setCompletion(completion);
        // The copier is given the current peer group and the local port, and reports back through
        // the request that targets this worker.
        RemoteStateCopier copier = new RemoteStateCopier(
                this.state.gossipPeerGroup, getServer().getPort());
        copier.copyStateFrom(deviceUri, mode, request);
    }

    /**
     * Goes through a PATCH to this worker, not a field write, so onPatch flushes queued updates
     * when the new status is ACTIVE; the completion may be null.
     */
    private void setGossipWorkerStatus(Status newStatus,
            RestRequestCompletion completion) {
        GossipWorkerState patchState = new GossipWorkerState();
        patchState.status = newStatus;
        RestOperation request = RestOperation.create().setUri(getUri())
                .setBody(patchState).setCompletion(completion);
        sendPatch(request);
    }

    private URI getRemoteDeviceUri(String peerId) throws Exception {

        RestDeviceResolverDeviceState remoteDevice = null;
        if (this.gossipPeerDevices != null) {
            // A peer id matches either a machine id string or an address; the first match wins.
            for (RestDeviceResolverDeviceState deviceState : this.gossipPeerDevices) {
                if (peerId.equals(deviceState.machineId.toString()) ||
                        peerId.equals(deviceState.address)) {
                    remoteDevice = deviceState;
                    break;
                }
            }
        }
        if (remoteDevice == null) {
            throw new IllegalArgumentException(String.format(
                    "Peer with ID %s not found.", peerId));
        }
        // Copying from the local device is refused; the exception fails the calling POST.
        if (RestHelper.isLocalHost(remoteDevice.machineId, remoteDevice.httpsPort)) {
            throw new IllegalArgumentException("Cannot copy state from localhost.");
        }
        return remoteDevice.deviceUri;
    }

    /**
     * Drains queued updates only while ACTIVE, checking the status before each one. Each is
     * processed with isLocked false, so an update for a locked resource is saved again behind the
     * current holder.
     */
    private void flushUpdateQueue() {
        while (this.state.status == Status.ACTIVE) {
            GossipedResourceUpdate update = this.unprocessedUpdates.remove();
            if (update != null) {
                getLogger().finestFmt("flush %s", update.workerReference.link);
                processUpdateFromRemotePeer(update, false);
                continue;
            }
            break;
        }
    }

    /**
     * Replays POSTs to a newly subscribed collection that were parked because the collection was
     * not yet known; each goes through normal processing and locking.
     */
    private void addCollectionResourcesFromPeers(RestReference collectionReference) {
        List<GossipedResourceUpdate> updates =
                this.futureUpdates.findAndRemovePostsToCollection(collectionReference.link);
        if ((updates == null) || (updates.size() == 0)) {
            return;
        }
        for (GossipedResourceUpdate update : updates) {
            getLogger().fineFmt("Post to new collection %s", update.workerReference.link);
            processUpdateFromRemotePeer(update, false);
        }
    }
    
    private void startGossipStatsPusherTask() {
        this.statsPusher = new GossipStatsPusher();
        Runnable runnable = new Runnable() {
            public void run() {
                // gossipPeerDevices is read each time the task runs, so the pusher always gets the
                // current list, possibly null.
                statsPusher.pushDeviceStats(gossipPeerDevices, GossipWorker.this);
            }
        };
        this.statsPusherTask = scheduleTask(runnable, true,
                (int) TimeUnit.SECONDS.toMillis(STATS_PUSHER_TASK_PERIOD),
                (int) TimeUnit.SECONDS.toMillis(STATS_PUSHER_TASK_PERIOD), 0);
    }

    public Map<URI, Integer> getOutgoingQueueSizes() {
        return this.updateSender.getQueueSizes();
    }

    /**
     * Counts apply requests in flight, updates waiting in unprocessedUpdates, and updates parked
     * in futureUpdates; for example 2 + 3 + 1 gives 6.
     */
    public int getIncomingQueueSize() {
        return this.sendingUpdateCount.get() + this.unprocessedUpdates.size() +
                this.futureUpdates.size();
    }

    /**
     * Allows sending to a peer only when both devices report the same product and the same
     * framework version. Each version is cut at its first '-', so "abc-def" is compared as "abc";
     * a version starting with '-' is kept whole. Missing information returns false and logs one
     * warning until both become known.
     */
    public boolean checkPeerProductVersion(URI deviceUri) {

        if (this.gossipPeerDevices == null) {
            return false;
        }
        RestDeviceResolverDeviceState localState = null;
        RestDeviceResolverDeviceState peerState = null;
        for (RestDeviceResolverDeviceState deviceState : this.gossipPeerDevices) {
            if (RestHelper.isLocalHost(deviceState.machineId, deviceState.httpsPort)) {
                localState = deviceState;
            }
            else if (deviceState.deviceUri.equals(deviceUri)) {
                peerState = deviceState;
            }
        }
        // The local entry is found through isLocalHost; the peer entry through an exact deviceUri
        // match.
        if ((localState == null) || (localState.product == null) || (localState.restFrameworkVersion == null)) {
            if ( ! this.haveLoggedUnknownFrameworkVersion) {
                getLogger().warningFmt("Not sending updates yet. localhost product or restFrameworkVersion is still unknown.");
                this.haveLoggedUnknownFrameworkVersion = true;
            }
            return false;
        }
        if ((peerState == null) || (peerState.product == null) || (peerState.restFrameworkVersion == null)) {
            if ( ! this.haveLoggedUnknownFrameworkVersion) {
                getLogger().warningFmt("Not sending updates yet. Peer %s product or restFrameworkVersion is still unknown.", deviceUri);
                this.haveLoggedUnknownFrameworkVersion = true;
            }
            return false;
        }
        if (this.haveLoggedUnknownFrameworkVersion) {
            this.haveLoggedUnknownFrameworkVersion = false;
        }

        String localVersion = localState.restFrameworkVersion;
        int idx = localVersion.indexOf('-');
        if (idx > 0) {
            localVersion = localVersion.substring(0, idx);
        }
        String peerVersion = peerState.restFrameworkVersion;
        idx = peerVersion.indexOf('-');
        if (idx > 0) {
            peerVersion = peerVersion.substring(0, idx);
        }
        return localState.product.equals(peerState.product) &&
                localVersion.equals(peerVersion);
    }
    
    /**
     * If $select is not specified, the default action is to call gossipWorker.onGet().
     * <br>Setting $select allows access to additional worker state, like gossipPeerDevices.
     * <br>"curl /mgmt/shared/gossip?\$select=gossipPeerDevices"
     */
    @Override
    public void onQuery(RestOperation request) {
        // Without $select this answers like a plain GET.
        String fields = request.getParameter("$select");
        if (fields == null) {
            onGet(request);
            return;
        }
        // Fields are split on commas without trimming; only status, gossipPeerGroup and
        // gossipPeerDevices are filled, and any other name is ignored.
        String fieldArray[] = fields.split(",");
        GossipWorkerState response = new GossipWorkerState();

        for (String field: fieldArray) {
            if(field.equals("status")){
                response.status = this.state.status;
            } else if(field.equals("gossipPeerGroup")){
                response.gossipPeerGroup = this.state.gossipPeerGroup;
            } else if(field.equals("gossipPeerDevices")){
                response.gossipPeerDevices = this.gossipPeerDevices;
            }
        }
        request.setBody(response);
        request.complete(); // 200
    }
}
