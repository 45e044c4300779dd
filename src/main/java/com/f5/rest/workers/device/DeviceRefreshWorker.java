/*
 * Runs refresh cycles that query the config index for device-group device entries, reduce them to
 * one entry per device URI, fetch info and stats from each active device in batches, and pass each
 * result to the inherited publish as a PATCH of this worker. Cycles are chained:
 * completeRefreshCycle schedules the next one after refreshIntervalMillis when automatic refresh
 * is enabled. A POST starts an immediate cycle, or sets isPostReceived if one is running so the
 * next cycle starts with zero delay when it ends. Only a BIG-IQ product starts the schedule at
 * startup. GET returns the in-memory state with seconds left until the next refresh.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestAvailabilityMonitor;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestMultiRequestSender;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.DeviceInfoState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.RestQueryInflatedResponse;
import com.f5.rest.workers.RestQueryResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * This class periodically triggers the DeviceInfoWorker on all active devices.
 *
 */
public class DeviceRefreshWorker extends RestWorker {
    public static final String WORKER_URI_PATH = WellKnownPorts.DEVICE_REFRESH_WORKER_URI_PATH;

    /**
     * Besides the default interval of 30,000 ms, this is also the smallest interval
     * validatePostRequest accepts.
     */
    public static final int DEFAULT_DEVICE_REFRESH_MS = 30 * 1000;

    /**
     * Passed to RestMultiRequestSender.create as the batch size for the per-device requests of one
     * cycle.
     */
    public static final int BATCH_SIZE = 10;

    private static final String STAT_NAME_REFRESH_COUNT = "refreshCount";

    private static final String STAT_NAME_EXPLICIT_REFRESH_COUNT = "explicitRefreshCount";

    /**
     * The single pending one-shot refresh task. scheduleRefresh cancels and replaces it, and
     * onShutdown or a POST that disables auto refresh cancels it.
     */
    private TimerTask scheduledRefresh = null;

    /**
     * In-memory only, because onStart calls setPersisted(false), so the interval and enable flag
     * go back to defaults on each start.
     */
    private DeviceRefreshState state;

    /**
     * True from the start of refreshDevices until completeRefreshCycle. scheduleRefreshFromPost
     * reads it under the worker lock to defer a POST refresh.
     */
    private boolean isRefreshing;

    /**
     * Set when a POST arrives during a running cycle. completeRefreshCycle clears it and schedules
     * the next cycle with zero delay, even when automatic refresh is off.
     */
    private boolean isPostReceived;

    /**
     * Epoch milliseconds when the pending task is due. It stays zero until the first schedule,
     * which onGet reports as -1.
     */
    private long nextRefreshTime;

    private long refreshStartTime;

    /**
     * Marker key that addItemToDeviceMap puts into a kept entry's properties when duplicate
     * entries disagree. handleQueryResponse forces a publish when it is present.
     */
    private static final String FORCE_PUBLISH_DEVICE_PROPERTY = "FORCE_PUBLISH_DEVICE_PROPERTY";

    /**
     * POST body where a null field means that setting is left unchanged.
     */
    public static class DeviceRefreshRequest {
        Integer refreshIntervalMillis;
        Boolean isAutomaticRefreshEnabled;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        super.setPublic(true);
        super.setPersisted(false);

        this.state = new DeviceRefreshState();
        this.state.selfLink = RestHelper.makePublicUri(this.getUri());
        this.state.refreshedDevices = new HashMap<>();
        this.state.refreshIntervalMillis = DEFAULT_DEVICE_REFRESH_MS;

        createLogger();
        // Non-BIG-IQ products only record the flag as false and start no schedule, but a POST can
        // still trigger cycles.
        if (!WellKnownPorts.isBigIqProduct()) {
            getLogger().info("Automatic device information refresh is disabled");
            this.state.isAutomaticRefreshEnabled = false;
        } else {
            getLogger().info("Automatic device information refresh is enabled");
            this.state.isAutomaticRefreshEnabled = true;
            waitForDeviceGroupAndStart();
        }

        super.onStart(server);
    }

    @Override
    public void onShutdown() {
        // Stops only the pending task. A cycle whose requests are already in flight still runs to
        // completion.
        if (this.scheduledRefresh != null) {
            this.scheduledRefresh.cancel();
        }

        super.onShutdown();
    }

    //
    // Wait until the device groups worker is available, and then start the refresh schedule
    private void waitForDeviceGroupAndStart() {
        URI deviceUri = RestHelper.buildLocalUriSafe(getServer(), "shared/resolver/device-groups");
        getLogger().finestFmt("waiting for %s", deviceUri);

        // The first schedule is made only once the device-groups URI is available. On failure this
        // just logs, so no automatic cycle runs until a POST triggers one.
        RestAvailabilityMonitor monitor = createAvailabilityMonitor(deviceUri);
        monitor.setAllAvailableCompletion(new CompletionHandler<Void>() {
            @Override
            public void completed(Void operation) {
                DeviceRefreshWorker.this.scheduleRefresh(
                        DeviceRefreshWorker.this.state.refreshIntervalMillis);
            }

            @Override
            public void failed(Exception ex, Void operation) {
                DeviceRefreshWorker.this.getLogger()
                        .warningFmt("device resolver unavailable: %s", ex);
            }
        });

        monitor.start();
    }

    /**
     * Cancelling first keeps at most one pending task. refreshCount counts schedules made,
     * including the zero-delay ones from POSTs, not finished cycles.
     */
    private void scheduleRefresh(int delay) {
        getLogger().finest("scheduleRefresh");
        synchronized (this) {
            if (this.scheduledRefresh != null) {
                this.scheduledRefresh.cancel();
            }

            // For example, a delay of 30000 made at time T gives T+30000, which onGet reports as
            // 30 seconds right afterwards.
            this.nextRefreshTime = System.currentTimeMillis() + delay;
            scheduledRefresh = scheduleTaskOnce(new Runnable() {
                @Override
                public void run() {
                    DeviceRefreshWorker.this.refreshDevices();
                }
            }, delay);
        }

        super.updateRelativeStat(STAT_NAME_REFRESH_COUNT, 1.0);
    }

    //
    // Iterate over all devices listed on the DeviceResolverService and query
    // the machines directly for their info using the 'inflate' worker
    private void refreshDevices() {
        // Marks the cycle as running, then queries the config index. A failed query or a null body
        // ends the cycle directly, and otherwise getDeviceInfo takes over.
        getLogger().fine("start refreshDevices");
        this.isRefreshing = true;
        this.refreshStartTime = System.currentTimeMillis();

        //
        // Helper completion to process the results of the querying all deviceGroup config
        // objects to build the deviceMap
        RestRequestCompletion localCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                RestQueryResponse queryResponse = operation
                        .getTypedBody(RestQueryResponse.class);
                if (queryResponse != null) {
                    //
                    // Build a deviceMap with key deviceUri and value RestDeviceResolverDeviceState object.
                    // Each device has a single entry.
                    Map<URI, RestDeviceResolverDeviceState> deviceMap = new HashMap<URI, RestDeviceResolverDeviceState>();
                    // A device in several groups appears once per group here. Null items are
                    // skipped.
                    for (Object item : queryResponse.items) {
                        if (item == null) {
                            continue;
                        }

                        addItemToDeviceMap(item, deviceMap);
                    }

                    getDeviceInfo(deviceMap);
                } else {
                    DeviceRefreshWorker.this.completeRefreshCycle();
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                DeviceRefreshWorker.this.completeRefreshCycle();
            }
        };

        // Create a HTTP request to run an OData query on the device group config object
        String filter = ODataFilterBuilder.create()
                .kindEq(RestHelper.makeKind(
                        "shared/resolver/device-groups",
                        RestDeviceResolverDeviceState.class))
                .build();
        URI configIndexUri = RestHelper
                .buildLocalUriSafe(getServer(), "shared/index/config");
        URI queryUri = RestHelper.buildUriWithQuerySafe(configIndexUri, "$filter", filter);
        RestOperation queryOp = RestOperation.create()
                .setUri(queryUri)
                .setBasicAuthorization("admin", "")
                .setCompletion(localCompletion);
        sendGet(queryOp);
    }

    /**
     * Converts the raw item by setting it as a body and reading it back typed. Keeps one entry per
     * deviceUri and prefers an ACTIVE one. For example, if group A's entry is not ACTIVE and group
     * B's is, B replaces A in the map. If A and B then differ in any compared field, B is marked
     * for forced publish.
     */
    private void addItemToDeviceMap(Object item,
            Map<URI, RestDeviceResolverDeviceState> deviceMap) {
        // Transform into a RestDeviceResolverDeviceState object
        RestDeviceResolverDeviceState drwState = RestOperation.create().setBody(item)
                .getTypedBody(RestDeviceResolverDeviceState.class);

        RestDeviceResolverDeviceState currentState = deviceMap.get(drwState.deviceUri);
        if (currentState == null) {
            deviceMap.put(drwState.deviceUri, drwState);
            return;
        }
        /*
         * Select one device entry in the ACTIVE state if there is one, otherwise just select the first
         */
        if (currentState.state != IdentifiedDeviceState.State.ACTIVE && drwState.state == IdentifiedDeviceState.State.ACTIVE) {
            RestDeviceResolverDeviceState temp = currentState;
            currentState = drwState;
            drwState = temp;

            deviceMap.put(drwState.deviceUri, currentState);
        }

        // Setup to publish when the duplicate entries for the device differ
        if (!isDuplicateDeviceState(drwState, currentState)) {
            if (currentState.properties == null) {
                currentState.properties = new TreeMap<String, Object>();
            }

            // Save one of the device state property names as a tagged name for force publishing
            currentState.properties.put(FORCE_PUBLISH_DEVICE_PROPERTY, Boolean.TRUE);
        }
    }

    /**
     * Holds one device's result. infoState is set only on the inflate path, deviceStats on either
     * path, and both stay null after a failed request.
     */
    private static class DeviceInfoPair {
        public RestDeviceResolverDeviceState drwState;
        public DeviceInfoState infoState;
        public RestWorkerStats deviceStats;
    }

    // There is only one entry for the device in the 'deviceMap' regardless of the number
    // of device groups the device is a member of.
    private void getDeviceInfo(Map<URI, RestDeviceResolverDeviceState> drwMap) {
        if (drwMap.size() == 0) {
            completeRefreshCycle();
            return;
        }

        // Looked up among all entries, including non-active ones. Null here sends every active
        // device through inflate.
        RestDeviceResolverDeviceState localhostState = getLocalhost(drwMap);

        final List<DeviceInfoPair> deviceInfoPairList = new ArrayList<DeviceInfoPair>();
        // Both outcomes process whatever pairs were collected, so partial results are still
        // published and the cycle still ends.
        CompletionHandler<Void> batchCompletion = new CompletionHandler<Void>() {
            @Override
            public void completed(Void operation) {
                // The same list lock guards the adds made in each request completion.
                synchronized (deviceInfoPairList) {
                    handleDeviceInfo(deviceInfoPairList);
                }
            }

            @Override
            public void failed(Exception ex, Void operation) {
                synchronized (deviceInfoPairList) {
                    handleDeviceInfo(deviceInfoPairList);
                }
            }
        };

        final RestMultiRequestSender batchSender = RestMultiRequestSender
                .create(batchCompletion, getLogger(), BATCH_SIZE);

        for (Map.Entry<URI, RestDeviceResolverDeviceState> entry : drwMap.entrySet()) {
            final RestDeviceResolverDeviceState drwState = entry.getValue();

            if (drwState.state != IdentifiedDeviceState.State.ACTIVE) {
                continue;
            }

            // Localhost is recognised by machineId together with httpsPort, not by address.
            boolean isLocalhost = RestHelper.isLocalHost(drwState.machineId, drwState.httpsPort);

            //
            // If the device is not localhost and has the same product as localhost
            // then go direct to the peer for their device stats
            if (!isLocalhost && localhostState != null && localhostState.product != null &&
                    localhostState.product.equals(drwState.product)) {
                // send to peer
                sendRequestToPeer(batchSender, drwState, deviceInfoPairList);
            } else {
                // Build request body for inflate service
                RestQueryResponse postBody = new RestQueryResponse();
                // getDeviceInfoAndStats reads response item 0 as device info and item 1 as stats,
                // so it relies on the order of these two URIs.
                postBody.items.add(makePublicUri(WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH));
                postBody.items.add(makePublicUri("shared/diagnostics/device-stats"));

                RestOperation postOp;
                // Localhost uses the local inflate URI. Remote devices are reached over https at
                // address:httpsPort under mgmt with an identified operation.
                if (isLocalhost) {
                    URI deviceUri = RestHelper.buildLocalUriSafe(getServer(),
                            "shared/inflate");
                    postOp = RestOperation.create()
                            .setBasicAuthorization("admin", "")
                            .setUri(deviceUri);
                } else {
                    URI deviceUri = RestHelper.buildUri("https", drwState.address, drwState.httpsPort,
                            new String[] {"mgmt", "shared/inflate"});
                    postOp = RestOperation.createIdentified()
                            .setBasicAuthorization("admin")
                            .setUri(deviceUri);
                }

                postOp.setMethod(RestOperation.RestMethod.POST)
                        .setBody(postBody)
                        .setCompletion(new RestRequestCompletion() {
                    @Override
                    public void completed(RestOperation operation) {
                        RestQueryInflatedResponse response = operation
                                .getTypedBody(RestQueryInflatedResponse.class);
                        DeviceInfoPair deviceInfoPair = new DeviceInfoPair();
                        deviceInfoPair.drwState = drwState;
                        getDeviceInfoAndStats(response, deviceInfoPair);
                        synchronized (deviceInfoPairList) {
                            deviceInfoPairList.add(deviceInfoPair);
                        }
                        batchSender.completed(null);
                    }

                    @Override
                    public void failed(Exception ex, RestOperation operation) {
                        getLogger().fineFmt(
                                "Unable to retrieve state for device %s: %s",
                                drwState.deviceUri, RestHelper.throwableStackToString(ex));
                        // This pair has neither info nor stats, so handleQueryResponse logs it and
                        // drops it.
                        DeviceInfoPair deviceInfoPair = new DeviceInfoPair();
                        deviceInfoPair.drwState = drwState;
                        synchronized (deviceInfoPairList) {
                            deviceInfoPairList.add(deviceInfoPair);
                        }
                        batchSender.completed(null);
                    }
                });

                batchSender.add(postOp);
            }
        }

        // Started only after every request has been added to the batch.
        batchSender.start();
    }

    /**
     * Returns the first entry matching localhost, or null when none does.
     */
    private RestDeviceResolverDeviceState getLocalhost(Map<URI, RestDeviceResolverDeviceState> drwMap) {
        for (Map.Entry<URI, RestDeviceResolverDeviceState> entry : drwMap.entrySet()) {
            final RestDeviceResolverDeviceState drwState = entry.getValue();
            if (RestHelper.isLocalHost(drwState.machineId, drwState.httpsPort)) {
                return drwState;
            }
        }

        return null;
    }

    /**
     * This GET returns only stats, so the resulting pair never has infoState. For such devices
     * handleQueryResponse publishes stats but never device info.
     */
    private void sendRequestToPeer(final RestMultiRequestSender batchSender,
            final RestDeviceResolverDeviceState drwState,
            final List<DeviceInfoPair> deviceInfoPairList) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                // add to pair list as stats object
                DeviceInfoPair deviceInfoPair = new DeviceInfoPair();
                deviceInfoPair.drwState = drwState;
                deviceInfoPair.deviceStats = request.getTypedBody(RestWorkerStats.class);
                synchronized (deviceInfoPairList) {
                    deviceInfoPairList.add(deviceInfoPair);
                }
                batchSender.completed(null);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                // add to pair list as bad state
                DeviceInfoPair deviceInfoPair = new DeviceInfoPair();
                deviceInfoPair.drwState = drwState;
                synchronized (deviceInfoPairList) {
                    deviceInfoPairList.add(deviceInfoPair);
                }
                batchSender.completed(null);
            }
        };

        RestOperation request = RestOperation.createIdentified()
                .setMethod(RestOperation.RestMethod.GET)
                .setUri(RestHelper.buildUri("https", drwState.address, drwState.httpsPort, new String[] {"mgmt", "shared/diagnostics/device-stats"}))
                .setCompletion(completion);
        batchSender.add(request);
    }

    /**
     * Fills the pair from the inflate response by position. A parse error is logged, and the pair
     * keeps whatever was set before it. For example, if info parses but stats fail, the pair has
     * no stats and is later dropped.
     */
    private void getDeviceInfoAndStats(RestQueryInflatedResponse response,
            DeviceInfoPair deviceInfoPair) {
        try {
            if (response.items.size() > 0) {
                Object o = response.items.get(0);
                if (o != null) {
                    // Serialising and re-parsing turns the generic item into a typed state object.
                    deviceInfoPair.infoState = RestOperation
                            .fromJson(RestOperation.toJson(o), DeviceInfoState.class);
                }
            }
            if (response.items.size() > 1) {
                Object o = response.items.get(1);
                if (o != null) {
                    deviceInfoPair.deviceStats = RestOperation
                            .fromJson(RestOperation.toJson(o), RestWorkerStats.class);
                }
            }
        } catch (Exception ex) {
            getLogger().warningFmt("Parse query response exception: %s, body: %s", ex,
                    RestOperation.toJson(deviceInfoPair));
        }
    }

    /**
     * Handles each collected pair, then ends the cycle. The caller holds the list lock.
     */
    private void handleDeviceInfo(List<DeviceInfoPair> deviceInfoPairList) {
        for (DeviceInfoPair deviceInfoPair : deviceInfoPairList) {
            handleQueryResponse(deviceInfoPair);
        }

        completeRefreshCycle();
    }

    //
    // If the remote device returns changed device info then include the info in the
    // published state so it can be reported.
    //
    // For each device publish the deviceStats state to DeviceRefreshWorker
    private void handleQueryResponse(DeviceInfoPair deviceInfoPair) {
        RestDeviceResolverDeviceState drwState = deviceInfoPair.drwState;

        //
        // Start processing the device stats.  If no stats then drop the request and return
        if (deviceInfoPair.deviceStats == null) {
            getLogger().fineFmt("unable to get stats for %s", drwState.deviceUri);
            return;
        }

        //
        // build the DeviceAggregatedState
        DeviceAggregatedState aggregatedState = new DeviceAggregatedState();
        aggregatedState.machineId = drwState.machineId;
        aggregatedState.deviceUri = drwState.deviceUri;

        aggregatedState.kind = RestHelper.makeKind(WORKER_URI_PATH, DeviceAggregatedState.class);
        // Uses the hostname the device reported, and falls back to the resolver's when no info
        // came back.
        aggregatedState.hostName = deviceInfoPair.infoState == null ? drwState.hostname : deviceInfoPair.infoState.hostname;
        aggregatedState.deviceStats = deviceInfoPair.deviceStats;

        boolean publishDeviceInfo = false;

        //
        // Decide whether to publish the device info when there is device info
        if (deviceInfoPair.infoState != null) {

            // refreshedDevices is keyed by machineId, so the first time a machine returns info,
            // that info is always published.
            DeviceRefreshState.DeviceRefreshInfo deviceRefreshInfo = this.state.refreshedDevices.get(drwState.machineId);
            if (deviceRefreshInfo == null) {
                deviceRefreshInfo = new DeviceRefreshState.DeviceRefreshInfo();
                deviceRefreshInfo.hostname = drwState.hostname;
                this.state.refreshedDevices.put(drwState.machineId, deviceRefreshInfo);
                publishDeviceInfo = true;
            }

            if (!publishDeviceInfo) {
                // if forced publish, set publish flag to true
                publishDeviceInfo = drwState.properties != null && drwState.properties.get(FORCE_PUBLISH_DEVICE_PROPERTY) != null;
            }

            //
            // Compare the resolver device state with the retrieved device info
            if (!publishDeviceInfo) {
                // For example, if the resolver entry says version X and the device reports Y, the
                // states differ and the info is published.
                publishDeviceInfo = !isDuplicateDeviceState(drwState, deviceInfoPair.infoState);
            }

            // Updated whenever info came back, whether or not it gets published.
            deviceRefreshInfo.lastRefreshTime = System.currentTimeMillis();
        }

        //
        // Create a new RestDeviceResolverDeviceState and publish
        if (publishDeviceInfo) {
            getLogger().fineFmt("Device %s info is changed.", drwState.deviceUri);

            // Only the fields in copyDeviceState are taken from the fetched info. uuid, address,
            // httpsPort and kind are then taken from the resolver entry.
            RestDeviceResolverDeviceState deviceInfoCopy = new RestDeviceResolverDeviceState();
            copyDeviceState(deviceInfoPair.infoState, deviceInfoCopy);

            // keep these values from RestDeviceResolverDeviceState
            deviceInfoCopy.uuid = drwState.uuid;
            deviceInfoCopy.address = drwState.address;
            deviceInfoCopy.httpsPort = drwState.httpsPort;
            deviceInfoCopy.kind = drwState.kind;

            aggregatedState.drwState = deviceInfoCopy;
        }

        getLogger().finestFmt("device %s: publish stats", aggregatedState.deviceUri);
        publish(aggregatedState);
    }

    // publish a DeviceAggregatedState as a PATCH to this worker.
    private void publish(DeviceAggregatedState aggregatedState) {
        RestOperation patchOp = RestOperation.create()
                .setUri(this.getUri())
                .setMethod(RestOperation.RestMethod.PATCH)
                .setBody(aggregatedState);

        publish(patchOp);
    }

    //
    // If there is another post cycle pending then start the scheduler again.
    // Schedule the scheduler again using the periodic time
    private synchronized void completeRefreshCycle() {
        getLogger().fine("done refreshDevices");

        this.isRefreshing = false;
        // Measured from refreshStartTime, which refreshDevices set at the start of the cycle.
        this.state.lastRefreshDurationMillis = System.currentTimeMillis() - this.refreshStartTime;

        if (isPostReceived) {
            isPostReceived = false;
            scheduleRefresh(0);
            return;
        }

        if (this.state.isAutomaticRefreshEnabled) {
            scheduleRefresh(this.state.refreshIntervalMillis);
        }
    }

    /**
     * Handles GET requests made to this worker.
     *
     * @param getRequest GET invocation request.
     */
    @Override
    public void onGet(RestOperation getRequest) {
        // -1 means nothing has been scheduled yet. Otherwise the value is whole seconds, truncated
        // and clamped at 0. For example, 12,500 ms left gives 12.
        long timeRemaining = -1;
        if (this.nextRefreshTime > 0) {
            timeRemaining = (this.nextRefreshTime - System.currentTimeMillis()) / 1000;
            if (timeRemaining < 0) {
                timeRemaining = 0;
            }
        }

        this.state.timeRemainingUntilNextRefresh = timeRemaining;

        getRequest.setBody(this.state);
        getRequest.complete();
    }

    /**
     * Copy required information from source RestDeviceResolverDeviceState to the target
     * @param src source state
     * @param target state that receives the copied values
     */
    private void copyDeviceState(RestDeviceResolverDeviceState src, RestDeviceResolverDeviceState target) {
        // managementAddress is copied but is not among the fields isDuplicateDeviceState compares,
        // so a change to it alone does not cause a publish.
        target.machineId = src.machineId;
        target.build = src.build;
        target.version = src.version;
        target.edition = src.edition;
        target.restFrameworkVersion = src.restFrameworkVersion;
        target.managementAddress = src.managementAddress;
        target.product = src.product;
        target.hostname = src.hostname;
        target.isClustered = src.isClustered;
        target.isVirtual = src.isVirtual;
        target.mcpDeviceName = src.mcpDeviceName;
        target.trustDomainGuid = src.trustDomainGuid;
    }

    /**
     * Compare two device states.  Any drift between the states is cause for publish
     */
    private boolean isDuplicateDeviceState(RestDeviceResolverDeviceState s1,
            RestDeviceResolverDeviceState s2) {
        // All eleven fields must match. The first mismatch short-circuits to false.
        if (isDuplicate(s1.machineId, s2.machineId)
                && isDuplicate(s1.build, s2.build)
                && isDuplicate(s1.version, s2.version)
                && isDuplicate(s1.edition, s2.edition)
                && isDuplicate(s1.restFrameworkVersion, s2.restFrameworkVersion)
                && isDuplicate(s1.product, s2.product)
                && isDuplicate(s1.hostname, s2.hostname)
                && isDuplicate(s1.isClustered, s2.isClustered)
                && isDuplicate(s1.isVirtual, s2.isVirtual)
                && isDuplicate(s1.mcpDeviceName, s2.mcpDeviceName)
                && isDuplicate(s1.trustDomainGuid, s2.trustDomainGuid)) {
            return true;
        }

        return false;
    }

    /**
     * Compare two objects to see if they are duplicates
     */
    private boolean isDuplicate(Object s1, Object s2) {
        // Two nulls match, null against non-null does not, and otherwise the first value's equals
        // decides.
        if (s1 == null && s2 == null) {
            return true;
        }

        if (s1 != null && s1.equals(s2)) {
            return true;
        }

        return false;
    }

    /**
     * Fail a post request if it is invalid.
     *
     * @param refreshRequest POST request's body.
     * @throws IllegalArgumentException if post request is invalid.
     *         Exception message describes the error.
     */
    private void validatePostRequest(DeviceRefreshRequest refreshRequest)
            throws Exception {
        // A null interval passes. Otherwise 10000 is rejected and 30000 is accepted, and there is
        // no upper bound.
        if (refreshRequest.refreshIntervalMillis != null
                && refreshRequest.refreshIntervalMillis < DEFAULT_DEVICE_REFRESH_MS) {
            throw new IllegalArgumentException(String.format(
                    "Requested refresh interval less than %dms",
                    DEFAULT_DEVICE_REFRESH_MS));
        }
    }

    //
    // Handles a Post of the DeviceRefreshRequest.
    private void scheduleRefreshFromPost() {
        // The lock matches completeRefreshCycle's, so several POSTs during one cycle collapse into
        // a single follow-up cycle.
        super.updateRelativeStat(STAT_NAME_EXPLICIT_REFRESH_COUNT, 1.0);

        synchronized (this) {
            if (this.isRefreshing) {
                this.isPostReceived = true;
            } else {
                scheduleRefresh(0);
            }
        }
    }

    @Override
    public void onPost(RestOperation postRequest) {
        // A null body changes nothing and the request simply completes.
        DeviceRefreshRequest refreshRequest = postRequest
                .getTypedBody(DeviceRefreshRequest.class);
        if (refreshRequest != null) {
            try {
                // On a validation failure the request fails and no setting is changed.
                validatePostRequest(refreshRequest);
            } catch (Exception ex) {
                getLogger().warningFmt("failed validation: %s", ex);

                postRequest.setContentType("application/json");
                postRequest.fail(ex);
                return;
            }

            if (refreshRequest.refreshIntervalMillis != null) {
                // The new interval applies from the next scheduling and does not move a task that
                // is already pending.
                this.state.refreshIntervalMillis = refreshRequest.refreshIntervalMillis;
            }

            if (refreshRequest.isAutomaticRefreshEnabled != null) {
                // User has explicitly set the auto refresh switch.
                // Either turn on/off the auto refresh scheduler timer.
                if (refreshRequest.isAutomaticRefreshEnabled) {
                    this.state.isAutomaticRefreshEnabled = true;
                    scheduleRefreshFromPost();
                } else {
                    // A cycle already running still finishes, but completeRefreshCycle will not
                    // reschedule unless a POST is pending.
                    this.state.isAutomaticRefreshEnabled = false;
                    if (this.scheduledRefresh != null) {
                        this.scheduledRefresh.cancel();
                    }
                }
            } else {
                // Auto refresh switch has not been specified by caller,
                // so do an immediate refresh.
                scheduleRefreshFromPost();
            }
        }

        // Completes at once, so the response does not wait for the triggered refresh.
        postRequest.complete();
    }

}
