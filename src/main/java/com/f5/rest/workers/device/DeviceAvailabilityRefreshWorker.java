/*
 * Tracks which remote devices answer a ping and publishes the result as a map from machine id to
 * availability. Each refresh cycle queries the config index for ACTIVE resolver device entries and
 * collects the groups the local host belongs to. It then pings each distinct non-mock remote
 * device in those groups through a batched sender and POSTs the collected map back to this worker.
 * onPost stores a changed map and bumps the generation. On BIG-IQ a cycle repeats every 15
 * seconds. isRefreshing and isPostReceived let a refresh request that arrives during a cycle queue
 * one more cycle to run right after it ends.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestMultiRequestSender;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.RestQueryResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class DeviceAvailabilityRefreshWorker extends RestWorker {

    public static final String WORKER_URI_PATH = "shared/device-availability";
    /**
     * Applied to the ping batch as a whole through setBatchOperationTimeout.
     */
    private static final int PING_TIMEOUT_MS = 30000;
    private static final int BATCH_SIZE = 10;
    /**
     * Delay before the first cycle after start, and between cycles while automatic refresh is
     * enabled.
     */
    private static final int DEVICE_REFRESH_MS = 15000;
    /**
     * With a threshold of 1, the first failed ping already marks a device unavailable.
     */
    private static final int MARK_DEVICE_UNAVAILABLE_REFRESH_COUNT = 1;
    /**
     * Consecutive failed pings per machine id, reset to 0 by a successful ping; guarded by its own
     * lock.
     */
    private final Map<UUID, Integer> deviceUnavailableCounts = new TreeMap<>();
    /**
     * Pending one-shot refresh; scheduleRefresh cancels it before replacing it, so at most one is
     * pending.
     */
    private TimerTask scheduledRefresh = null;
    private DeviceAvailabilityRefreshState state;
    private boolean isAutomaticRefreshEnabled;
    /**
     * True from the start of a cycle until completeRefreshCycle.
     */
    private boolean isRefreshing;
    /**
     * Records that a refresh was requested while a cycle was running.
     */
    private boolean isPostReceived;

    @Override
    public void onStart(RestServer server) throws Exception {

        // The state is rebuilt from pings, so it is neither persisted nor indexed.
        super.setPublic(true);
        super.setPersisted(false);
        super.setIndexed(false);
        super.setSynchronized(true);

        // deviceAvailability starts null, so a GET before the first stored update returns no map.
        this.state = new DeviceAvailabilityRefreshState();
        this.state.kind = RestHelper.makeKind(WORKER_URI_PATH, DeviceAvailabilityRefreshState.class);
        this.state.selfLink = RestHelper.makePublicUri(this.getUri());

        this.createLogger();
        // Outside BIG-IQ no timer is started, and cycles run only when an empty POST requests one.
        if (!WellKnownPorts.isBigIqProduct()) {
            getLogger().info("Automatic device availability refresh is disabled");
            this.isAutomaticRefreshEnabled = false;
        } else {
            getLogger().info("Automatic device availability refresh is enabled");
            this.isAutomaticRefreshEnabled = true;
            this.scheduleRefresh(DEVICE_REFRESH_MS);
        }

        super.onStart(server);
    }

    @Override
    public synchronized void onShutdown() {
        // Cancels the pending timer so no refresh fires after shutdown.
        if (this.scheduledRefresh != null) {
            this.scheduledRefresh.cancel();
        }
        super.onShutdown();
    }

    private void scheduleRefresh(int delay) {

        // Locking makes cancel-and-replace atomic with onShutdown and completeRefreshCycle, which
        // lock the same monitor.
        synchronized (this) {
            if (this.scheduledRefresh != null) {
                this.scheduledRefresh.cancel();
            }

            this.scheduledRefresh = this.scheduleTaskOnce(new Runnable() {
                @Override
                public void run() {
                    refreshDeviceAvailability();
                }
            }, delay);
        }
    }

    /**
     * Starts one cycle by querying the config index. The response goes to processQueryResponse. A
     * failed query still ends the cycle through completeRefreshCycle, so the next cycle gets
     * scheduled.
     */
    private void refreshDeviceAvailability() {

        getLogger().finest("start refresh availability");

        // Set before the asynchronous query, so an empty POST that arrives meanwhile is deferred
        // rather than starting an overlapping cycle.
        this.isRefreshing = true;

        // query devices from resolver index
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                RestQueryResponse queryResponse = operation.getTypedBody(RestQueryResponse.class);
                processQueryResponse(queryResponse);
            }
            @Override
            public void failed(Exception exception, RestOperation operation) {
                getLogger().fineFmt("query devices failed: %s",
                        RestHelper.throwableStackToString(exception));
                completeRefreshCycle();
            }
        };

        // make a request to the config index
        String filter = ODataFilterBuilder.create()
                .kindEq(RestHelper.makeKind("shared/resolver/device-groups", RestDeviceResolverDeviceState.class))
                .and()
                .fieldEq("state", IdentifiedDeviceState.State.ACTIVE.toString())
                .build();

        URI configIndexUri = RestHelper.buildLocalUriSafe(this.getServer(), "shared/index/config");
        URI queryUri = RestHelper.buildUriWithQuerySafe(configIndexUri, "$filter", filter);

        RestOperation queryOp = RestOperation.create()
                .setUri(queryUri)
                .setBasicAuthorization("admin", "")
                .setCompletion(completion);
        sendGet(queryOp);
    }

    private void processQueryResponse(RestQueryResponse queryResponse) {

        // With no items nothing is pinged or posted, so the stored map stays as it was.
        if (queryResponse == null || queryResponse.items == null) {
            completeRefreshCycle();
            return;
        }

        // Get the list of all device resolver devices and the set of groups the local device belongs to
        List<RestDeviceResolverDeviceState> deviceList = new ArrayList<>();
        Set<String> groupSet = new TreeSet<>();
        for (Object item : queryResponse.items) {

            if (item == null) {
                continue;
            }

            // deserialize the state
            RestDeviceResolverDeviceState drwState = RestOperation
                    .create()
                    .setBody(item)
                    .getTypedBody(RestDeviceResolverDeviceState.class);

            // Entries for the local host, matched by machine id and HTTPS port, only contribute
            // their group and are never pinged. A null isMock counts as not mock.
            if (RestHelper.isLocalHost(drwState.machineId, drwState.httpsPort)) {
                groupSet.add(drwState.groupName);
            } else if (drwState.isMock == null || !drwState.isMock) {
                deviceList.add(drwState);
            }
        }

        // Ping devices in the local device's groups only once
        Set<UUID> pingedDevices = new TreeSet<>();
        // Only devices whose ping produced a non-null status get an entry. onPost replaces the
        // stored map as a whole, so devices missing here drop out of the state. Ping completions
        // write to it under its own lock.
        final Map<UUID, Boolean> newAvailability = new TreeMap<>();

        // Both outcomes publish whatever was collected, so partial results from a timed-out batch
        // are still posted.
        CompletionHandler<Void> batchCompletion = new CompletionHandler<Void>() {
            @Override
            public void completed(Void operation) {
                handleNewDeviceAvailabilityMap(newAvailability);
            }
            @Override
            public void failed(Exception ex, Void operation) {
                handleNewDeviceAvailabilityMap(newAvailability);
            }
        };

        RestMultiRequestSender batchSender = RestMultiRequestSender.create(batchCompletion,
                getLogger(), BATCH_SIZE);

        for (RestDeviceResolverDeviceState drwState : deviceList) {

            final URI deviceUri = drwState.deviceUri;
            final UUID machineId = drwState.machineId;

            // Devices in groups the local host does not belong to are skipped.
            if (!groupSet.contains(drwState.groupName)) {
                continue;
            }

            // Make a request to ping device only once
            if (!pingedDevices.add(machineId)) {
                continue;
            }

            getLogger().finestFmt("ping %s", deviceUri);
            // A null URI skips the device, which leaves it out of newAvailability.
            URI remoteUri = RestHelper.extendUriSafe(deviceUri, "mgmt", "shared/inflate", "/available");
            if (remoteUri == null) {
                getLogger().infoFmt("Failed to construct URI to ping device %s", deviceUri);
                continue;
            }

            RestRequestCompletion completion = new RestRequestCompletion() {
                @Override
                public void completed(RestOperation request) {
                    // A successful ping ends the failure streak and marks the device available.
                    resetUnavailableCount(machineId);
                    synchronized (newAvailability) {
                        newAvailability.put(machineId, true);
                    }
                    batchSender.completed(request);
                }
                @Override
                public void failed(Exception exception, RestOperation request) {
                    getLogger().fineFmt("%s unavailable: %s", deviceUri, exception);
                    Boolean status = incrementUnavailableCount(machineId);
                    synchronized (newAvailability) {
                        // A null status leaves no entry for the device in this cycle's map.
                        if (status != null) {
                            newAvailability.put(machineId, status.booleanValue());
                        }
                    }
                    // Both branches report back to batchSender so the batch can count this request
                    // as done.
                    batchSender.completed(request);
                }
            };

            RestOperation request = RestOperation.createIdentified()
                    .setMethod(RestOperation.RestMethod.GET)
                    .setUri(remoteUri)
                    .setCompletion(completion)
                    .setConnectionKeepAlive(false);
            batchSender.add(request);
        }

        // The timeout is set before start so it covers every request in the batch.
        batchSender.setBatchOperationTimeout(PING_TIMEOUT_MS);
        batchSender.start();
    }

    private void resetUnavailableCount(UUID machineId) {
        synchronized (deviceUnavailableCounts) {
            deviceUnavailableCounts.put(machineId, Integer.valueOf(0));
        }
    }

    /**
     * Increments the failure streak and returns the availability to record: false once the count
     * reaches MARK_DEVICE_UNAVAILABLE_REFRESH_COUNT, otherwise the value currently stored for the
     * device, which may be null. For example, a first failure gives count 1, and since 1 >= 1 the
     * result is false.
     */
    private Boolean incrementUnavailableCount(UUID machineId) {
        Integer unavailableCount;
        synchronized (deviceUnavailableCounts) {
            unavailableCount = deviceUnavailableCounts.get(machineId);
            if (unavailableCount == null) {
                // The first failure for a machine id starts the count at 1.
                unavailableCount = Integer.valueOf(1);
            } else {
                unavailableCount++;
            }
            deviceUnavailableCounts.put(machineId, unavailableCount);
        }

        // The device is not marked as unavailable until it has been missed
        // MARK_DEVICE_UNAVAILABLE_REFRESH_COUNT times in a row
        if (unavailableCount.intValue() >= MARK_DEVICE_UNAVAILABLE_REFRESH_COUNT) {
            return false;
        } else {
            synchronized (this.state) {
                return (this.state.deviceAvailability.get(machineId));
            }
        }
    }

    /**
     * Publishes the cycle's results by POSTing them to this worker's own URI, so they pass through
     * onPost's validation and duplicate check. Either outcome ends the cycle.
     */
    private void handleNewDeviceAvailabilityMap(Map<UUID, Boolean> newAvailability) {

        // completion handler for post request to self
        RestRequestCompletion completion = new RestRequestCompletion() {

            @Override
            public void completed(RestOperation request) {
                completeRefreshCycle();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().infoFmt("Self-post failed. Will try again later. Exception: %s",
                        RestHelper.throwableStackToString(exception));
                completeRefreshCycle();
            }
        };

        DeviceAvailabilityRefreshState postState = new DeviceAvailabilityRefreshState();
        postState.deviceAvailability = newAvailability;

        RestOperation request = RestOperation.create()
                .setUri(this.getUri())
                .setBody(postState)
                .setCompletion(completion);
        sendPost(request);
    }

    /**
     * Ends a cycle. If a refresh was requested meanwhile, it clears the flag and runs a cycle at
     * once. Otherwise it schedules the next periodic cycle, but only when automatic refresh is
     * enabled. It locks the same monitor as scheduleRefreshImmediately, so a request cannot slip
     * between the check and the reset of isRefreshing.
     */
    private synchronized void completeRefreshCycle() {
        this.isRefreshing = false;
        if (this.isPostReceived) {
            this.isPostReceived = false;
            scheduleRefresh(0);
        } else {
            if (this.isAutomaticRefreshEnabled) {
                scheduleRefresh(DEVICE_REFRESH_MS);
            }
        }
    }

    @Override
    public void onGet(RestOperation request) {
        // Returns the whole current state, including generation and lastUpdateMicros.
        request.setBody(this.state);
        request.complete();
    }

    @Override
    public void onPost(RestOperation request) {

        DeviceAvailabilityRefreshState postState = request.getTypedBody(DeviceAvailabilityRefreshState.class);
        // A POST without a body or without a map acts as a refresh trigger instead of an update
        // and completes at once.
        if (postState == null || postState.deviceAvailability == null) {
            scheduleRefreshImmediately();
            request.complete();
            return;
        }

        // A single null key or value rejects the whole map.
        if (!validate(postState.deviceAvailability)) {
            request.fail(new IllegalArgumentException("deviceAvailability failed validation"));
            return;
        }

        // An unchanged map returns the current state without bumping generation or
        // lastUpdateMicros.
        if (isDuplicateAvailability(this.state.deviceAvailability, postState.deviceAvailability)) {
            request.setBody(this.state);
            request.complete();
            return;
        }

        // Replaces the map as a whole; generation rises once for each stored change.
        this.state.deviceAvailability = postState.deviceAvailability;
        this.state.generation++;
        this.state.lastUpdateMicros = RestHelper.getNowMicrosUtc();
        getLogger().fineFmt("update to generation %s", this.state.generation);
        completePost(request, this.state, this.state);
    }

    /**
     * Runs a refresh now, or defers it while a cycle is in progress so cycles never overlap.
     */
    private synchronized void scheduleRefreshImmediately() {
        if (this.isRefreshing) {
            this.isPostReceived = true;
        } else {
            scheduleRefresh(0);
        }
    }

    /**
     * Returns true for an empty map.
     */
    private boolean validate(Map<UUID, Boolean> deviceAvailability) {

        for (Map.Entry<UUID, Boolean> entry : deviceAvailability.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when posted holds the same keys with equal values as current. A null current
     * matches only an empty posted map, and posted must not be null. For example, current {a:true}
     * against posted {a:true, b:true} fails on size, and against posted {a:false} fails on the
     * value.
     */
    public static boolean isDuplicateAvailability(Map<UUID, Boolean> current,
            Map<UUID, Boolean> posted) {

        if (current == null) {
            return posted.isEmpty();
        }

        if (current.size() != posted.size()) {
            return false;
        }

        for (Map.Entry<UUID, Boolean> entry : posted.entrySet()) {
            Boolean currentValue = current.get(entry.getKey());
            if (!entry.getValue().equals(currentValue)) {
                return false;
            }
        }

        return true;
    }

}
