package com.f5.rest.workers;

import com.f5.rest.common.IpHelper;
import com.f5.rest.common.ODataFilterBuilder;
import com.f5.rest.common.RestCollectionMergeResult;
import com.f5.rest.common.RestCollectionWorker;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorkerExampleStats;
import com.f5.rest.common.RestWorkerHelperMisc;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.common.Stat;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.device.DeviceAvailabilityRefreshState;
import com.f5.rest.workers.device.DeviceAvailabilityRefreshWorker;
import com.f5.rest.workers.device.DeviceCPUStats;
import com.f5.rest.workers.device.DeviceDiscoveryTaskItemState;
import com.f5.rest.workers.device.DeviceDiskStats;
import com.f5.rest.workers.device.DeviceHealthStats;
import com.f5.rest.workers.device.DeviceMemoryStats;
import com.f5.rest.workers.device.IdentifiedDeviceState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DGDCW is a collection worker that maintains a list of devices in a group. It handles allowing
 * devices to be added and returned for an existing group. It also handles device discovery processes and 
 * keeps track of the machine IDs of the devices in a group.
 * <p>Devices may be added to the group in several ways:
 * 1. localhost, whose state is read from the local device info worker.
 * 2. A device with a user name and password, which is run through the device discovery task collection. The POST
 * completes once the discovery task reports a machine ID, and fails if the task ends without one.
 * 3. A device with only an address, which is added to the group as an undiscovered device.
 * 4. A device with only a UUID, which has been discovered before and is looked up in the shared config index.
 * <p>A POST of a device whose address is already in the group fails with ERR_DUPLICATE_DEVICE.
 */
@SuppressWarnings({"checkstyle:typeName", "FinalClass"})
public class DeviceGroupDevicesCollectionWorker extends RestCollectionWorker<RestDeviceResolverDeviceState, DeviceGroupDeviceCollectionState>{

    private final String groupName;
    private final DeviceGroupCollectionWorker groupWorker;
    private final RestReference groupValidatorReference;

    public static final String FIELD_NAME_HOSTNAME = "hostname";
    public static final String ERR_DUPLICATE_DEVICE = "A device with ip address '%s' has already been discovered in this group.";
    
    /**
     * the device which represents localhost. initialized by resync in onStartCompleted, and updated by POST, PUT, PATCH
     * as the state comes in to the worker.
     */
    private RestDeviceResolverDeviceState localhostDevice;
    
    /**
     * a set of all machineIds in the group. initialized by resync in onStartCompleted, and updated by POST, PUT, PATCH
     * as the state comes in to the worker.
     */
    private final Set<UUID> machineIds = new ConcurrentSkipListSet<>();


    public DeviceGroupDevicesCollectionWorker(String groupName,
                                              DeviceGroupCollectionWorker groupWorker, RestReference groupValidatorReference) {
        super(RestDeviceResolverDeviceState.class, DeviceGroupDeviceCollectionState.class,
                RestHelper.makeKind("shared/resolver/device-groups", RestDeviceResolverDeviceState.class),
                RestHelper.makeKind("shared/resolver/device-groups",
                        DeviceGroupDeviceCollectionState.class));

        this.groupName = groupName;
        this.groupWorker = groupWorker;
        this.groupValidatorReference = groupValidatorReference;
    }

    @Override
    public void onStart(RestServer server) throws Exception {
        // set to true so that if posts for the same uuid are sent repeatedly, they are never failed.
        super.setIdempotentPostEnabled(true);

        // to properly support assignment of devices to groups, devices should be child resources of the group
        super.setItemSuffixesEnabled(true);

        // resync requires the full state
        super.setFullStateRequiredOnStart(true);

        completeStart(DeviceGroupDeviceCollectionState.class,
                buildLocalUri(WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH),
                buildLocalUri(WellKnownPorts.AUTHZ_TOKEN_WORKER_URI_PATH));
    }

    @Override
    @SuppressWarnings({"checkstyle:superclone"})
    protected void onStartCompleted(Object loadedStateObj, Exception stateLoadEx, Exception availabilityEx) throws Exception {
        DeviceGroupDeviceCollectionState loadedState = (DeviceGroupDeviceCollectionState)loadedStateObj;

        // Used as a stack; saveUpdatedDevicesAndStart pops from it until it is empty.
        LinkedList<RestDeviceResolverDeviceState> toUpdate = new LinkedList<RestDeviceResolverDeviceState>();
        if (null != loadedStateObj) {
            for (RestDeviceResolverDeviceState item : loadedState.items) {
                // Devices still in progress are not referenced at start; they are referenced when
                // they complete.
                if (item.deviceUri != null && isTerminalDeviceState(item)) {
                    groupWorker.addDeviceReference(this, item.deviceUri);
                }

                boolean needsSave = false;

                // if the device has an address of localhost, and non-matching machine ID, then
                // upgrade the machine ID.
                if (RestHelper.isLocalHost(item.address, item.httpsPort) && !WellKnownPorts.getMachineId().equals(item.machineId)) {
                    getLogger().infoFmt("Upgrading %s (localhost) object with stale machineId, was %s.", item.uuid, item.machineId);
                    item.machineId = WellKnownPorts.getMachineId();
                    needsSave = true;
                }

                // if there is no port, assume 443
                if (null == item.httpsPort) {
                    getLogger().infoFmt("Upgrading %s (%s) object, missing httpsPort", item.uuid, item.address);
                    item.httpsPort = WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER;
                    needsSave = true;
                }
                // Discovery POSTs are tracked only in the in-memory request map, so no device left
                // PENDING before a restart can be completed by this worker. Such devices are
                // marked POST_FAILED.
                if (item.state == IdentifiedDeviceState.State.PENDING || item.state == IdentifiedDeviceState.State.FRAMEWORK_DEPLOYMENT_PENDING) {
                    getLogger().infoFmt("Changing device state for %s (%s) to %s, was %s",
                            item.uuid, item.address, IdentifiedDeviceState.State.POST_FAILED, item.state);
                    item.state = IdentifiedDeviceState.State.POST_FAILED;
                    needsSave = true;
                }
                if (needsSave) {
                    // an update is necessary, increment the generation and save it later
                    item.generation++;
                    toUpdate.add(item);
                }

                // put all machine IDs in the machine IDs set
                if (item.machineId != null) {
                    machineIds.add(item.machineId);

                    // hold a reference to the localhost device instance in this group
                    if (item.machineId.equals(WellKnownPorts.getMachineId())) {
                        // If several items carry this machine's ID, the last one loaded is kept.
                        localhostDevice = item;
                    }
                }
            }
        }

        saveUpdatedDevicesAndStart(toUpdate, loadedStateObj, stateLoadEx, availabilityEx);
    }

    // Devices are saved one at a time; each completion pops the next device from the list. A
    // failed save is logged and skipped, and the superclass start runs only once the list is
    // empty, which is at once when nothing needed saving.
    private void saveUpdatedDevicesAndStart(
            LinkedList<RestDeviceResolverDeviceState> devices,
            final Object state, final Exception stateLoadEx, final Exception availability) {
        // if there are no remaining devices to save...
        if (devices.isEmpty()) {
            getLogger().fine("onStartCompleted state was null.");
            superOnStartCompleted(state, stateLoadEx, availability);
            return;
        }

        RestDeviceResolverDeviceState device = devices.pop();

        saveState(device, new RestRequestCompletion() {
            @Override
            public void completed(RestOperation operation) {
                try {
                    getLogger().fineFmt("Saved updated device: %s", device.address);
                    saveUpdatedDevicesAndStart(devices, state, stateLoadEx, availability);
                } catch(Exception e) {
                    failed(e, operation);
                }
            }

            @Override
            public void failed(Exception ex, RestOperation operation) {
                // only log the failure, don't propagate exceptions upwards
                getLogger().warningFmt("Failed to save state and startup: %s", ex);
                saveUpdatedDevicesAndStart(devices, state, stateLoadEx, availability);
            }
        });
    }

    private void superOnStartCompleted(Object loadedStateObj, Exception stateLoadEx, Exception availabilityEx) {
        try {
            // This runs from an asynchronous completion, so an exception here is logged rather
            // than thrown.
            super.onStartCompleted(loadedStateObj, stateLoadEx, availabilityEx);

        } catch (Exception exception) {
            getLogger().severeFmt("onStartCompleted: %s", exception);
        }
    }

    /**
     * Returns whether a device is in a terminal state: no state, ACTIVE or POST_FAILED.
     * Devices in a terminal state are referenced by the group collection.
     */
    private static boolean isTerminalDeviceState(RestDeviceResolverDeviceState deviceState) {
        // null states indicate backcompat, which should always be treated as terminal states.
        return deviceState.state == null ||
                deviceState.state == IdentifiedDeviceState.State.ACTIVE ||
                deviceState.state == IdentifiedDeviceState.State.POST_FAILED;
    }

    /**
     * Normalizes the address of the device (localhost addresses are replaced by the traffic interface address),
     * defaults the https port to 443 and builds the device URI from them. Undiscovered devices get an
     * "undiscovered" suffix on their device URI.
     * @param state The POSTed state
     */
    @Override
    public void generateNaturalKeys(RestDeviceResolverDeviceState state) {
        if (state.address == null) {
            throw new IllegalArgumentException("address");
        }

        // Both loopback spellings are replaced by the traffic interface address. Any other value
        // must be an IP literal, and it is stored in canonical form, so different spellings of the
        // same address produce the same natural key.
        if (state.address.equals("localhost") || state.address.equals("127.0.0.1")) {
            state.address = WellKnownPorts.getTrafficInterfaceAddress();
        } else {
            if (!IpHelper.checkIsIpAddress(state.address)) {
                throw new IllegalArgumentException("'address' property with value " + state.address
                        + "is not a valid IP address");
            }

            state.address = IpHelper.makeCanonicalAddress(state.address);
        }

        // The port defaults to 443, the same default that onStartCompleted applies to stored
        // devices.
        if (state.httpsPort == null) {
            state.httpsPort = WellKnownPorts.DEFAULT_HTTPS_PORT_NUMBER;
        }

        // set deviceUri value during onStart or POST
        state.deviceUri = RestHelper.buildUri("https", state.address, state.httpsPort.intValue(), new String[0]);
        // The suffix keeps the URI of an undiscovered device distinct from the URI of a discovered
        // device with the same address and port.
        if (state.state == IdentifiedDeviceState.State.UNDISCOVERED) {
            state.deviceUri = RestHelper.extendUriSafe(state.deviceUri, "undiscovered");
        }
    }

    /**
     * Generates a random UUID for mock devices and uses it as their machine ID as well. Other devices keep
     * the UUID they already have.
     * @param state  The POSTed state
     */
    @Override
    public void generatePrimaryKey(RestDeviceResolverDeviceState state) {
        //only generate a primary key for a mock device
        if (Boolean.TRUE.equals(state.isMock)) {
            // A mock device gets a fresh random UUID on every POST, and its machine ID is set to
            // the same value.
            state.uuid = UUID.randomUUID();
            state.machineId = state.uuid;
        }
    }

    @Override
    public void onPost(RestOperation request) {
        RestDeviceResolverDeviceState deviceState = request.getTypedBody(RestDeviceResolverDeviceState.class);

        // if this is a POST for localhost...
        if (isPostLocalhost(deviceState)) {
            onPostLocalhost(request);
            return;
        }

        // if the user provided a password, start discovery and complete the post.
        if (deviceState.password != null) {
            onDiscoveryPost(request, deviceState);
            return;
        }

        // if UUID is null and its not localhost, then it is an un-discovered device
        if (deviceState.uuid == null) {
            onUndiscoveredPost(request, deviceState);
            return;
        }

        // if only the UUID is populated and there is no password, then the device
        // has previously been discovered (from another group) and the user wants to add it to this group
        if ((deviceState.address == null) && (deviceState.machineId == null)) {
            onPreviouslyDiscoveredPost(request, deviceState);
            return;
        }

        if (deviceState.address == null) {
            request.fail(new IllegalArgumentException("address"));
            return;
        }

        // Reached with a UUID and an address and no password; the state is normalized and
        // validated as posted.
        validateAndCompleteRequest(request, deviceState);
    }

    @Override
    public void onPostCompleted(RestOperation request) {
        postProcessRequest(request);
        // A null machine ID bypasses the already-known check, so availability is fetched after
        // every POST whenever the group holds more than one machine and the localhost device.
        initializeDeviceAvailability(null);
    }

    // Returns false when neither address nor machine ID is set, and false when either one is set
    // but not local.
    private boolean isPostLocalhost(RestDeviceResolverDeviceState deviceState) {
        // check address and machine ID against machine address
        boolean isDefined = false;

        if (deviceState.address != null) {
            isDefined = true;
            if (!RestHelper.isLocalHost(deviceState.address, deviceState.httpsPort)) {
                return false;
            }
        }

        if (deviceState.machineId != null) {
            isDefined = true;
            if (!RestHelper.isLocalHost(deviceState.machineId, deviceState.httpsPort)) {
                return false;
            }
        }

        return isDefined;
    }

    private void onPostLocalhost(final RestOperation postRequest) {
        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation getRequest) {
                RestDeviceResolverDeviceState incomingState = postRequest.getTypedBody(RestDeviceResolverDeviceState.class);
                RestDeviceResolverDeviceState deviceState = getRequest.getTypedBody(RestDeviceResolverDeviceState.class);

                // overwrite the entire state with the machine settings. we get the UUID and address from
                // the GET, and overwrite everything else from the incoming state in the POST.
                deviceState.uuid = deviceState.machineId;
                // The address from the device info worker is kept; the POSTed address is used only
                // when that worker reports none.
                if (deviceState.address == null) {
                    deviceState.address = incomingState.address;
                }
                deviceState.state = IdentifiedDeviceState.State.ACTIVE;
                deviceState.properties = incomingState.properties;
                // The generation, timestamps and kind come from the POST, so the request still
                // matches what the collection expects for it.
                deviceState.generation = incomingState.generation;
                deviceState.lastUpdateMicros = incomingState.lastUpdateMicros;
                deviceState.kind = incomingState.kind;
                // The localhost device's UUID equals its machine ID, so its item link is built
                // from that ID.
                deviceState.selfLink = makePublicUri(RestHelper.extendUriSafe(getUri(), deviceState.uuid.toString()));

                validateAndCompleteRequest(postRequest, deviceState);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                postRequest.fail(exception);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri(WellKnownPorts.DEVICE_INFO_WORKER_URI_PATH))
                .setCompletion(completion);
        sendGet(request);
    }

    private void onUndiscoveredPost(RestOperation postRequest, RestDeviceResolverDeviceState deviceState) {
        if (deviceState.address == null) {
            postRequest.fail(new IllegalArgumentException("address"));
            return;
        }

        // if UUID is null and the state isn't UNDISCOVERED, the POST should fail
        if(deviceState.state != null && deviceState.state != IdentifiedDeviceState.State.UNDISCOVERED) {
            postRequest.fail(new IllegalArgumentException("uuid"));
            return;
        }

        // A machine ID without a UUID is rejected instead of being paired with a random UUID.
        if (deviceState.machineId != null) {
            postRequest.fail(new IllegalArgumentException("uuid not specified but machineId specified"));
            return;
        }

        deviceState.uuid = UUID.randomUUID();
        deviceState.state = IdentifiedDeviceState.State.UNDISCOVERED;
        // The state must be set to UNDISCOVERED before the natural keys are built, because that is
        // what adds the "undiscovered" suffix to the device URI.
        generateNaturalKeys(deviceState);
        deviceState.selfLink = makePublicUri(RestHelper.extendUriSafe(getUri(), deviceState.uuid.toString()));
        deviceState.groupName = this.groupName;

        postRequest.setBody(deviceState);
        completePost(postRequest);
    }

    private void validateAndCompleteRequest(final RestOperation incomingRequest, final RestDeviceResolverDeviceState deviceState) {

        // normalize the device address to avoid future duplicates
        generateNaturalKeys(deviceState);
        // set the group name
        deviceState.groupName = this.groupName;

        incomingRequest.setBody(deviceState);

        // Without a validator reference, the state is completed as normalized.
        if (groupValidatorReference == null) {
            completeRequest(incomingRequest);
            return;
        }

        // if we don't have a state that can be validated, just complete the request.
        if (deviceState.state != IdentifiedDeviceState.State.ACTIVE) {
            completeRequest(incomingRequest);
            return;
        }

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                completeRequest(incomingRequest);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().infoFmt("Device %s failed validation: %s", deviceState.address, exception);
                deviceState.state = IdentifiedDeviceState.State.VALIDATION_FAILED;
                deviceState.errors = exception.getMessage();
                incomingRequest.setBody(deviceState);
                completeRequest(incomingRequest);
            }
        };

        RestOperation request = RestOperation.create()
                .setMethod(RestOperation.RestMethod.POST)
                .setUri(makeLocalUri(groupValidatorReference.link))
                .setBody(deviceState)
                .setCompletion(completion);
        waitAndSendRequest(request);
    }

    /**
     * Records the machine ID of the device, adds terminal non-mock devices to the group collection,
     * completes the request and updates the discovery health of the device. This method is used during
     * completion of POST/PUT/PATCH operations.
     * @param request The operation after post, put, or patch.
     */
    private void postProcessRequest(RestOperation request) {
        RestDeviceResolverDeviceState deviceState = request.getTypedBody(RestDeviceResolverDeviceState.class);

        // held for quick machine lookup
        if (deviceState.machineId != null) {
            machineIds.add(deviceState.machineId);

            // set a reference to the localhost instance if it is found
            if (deviceState.machineId.equals(WellKnownPorts.getMachineId())) {
                localhostDevice = deviceState;
            }
        }

        // If we have a completed state, add it to the group collection.
        // Don't add mock devices
        if (deviceState.deviceUri != null &&
                !Boolean.TRUE.equals(deviceState.isMock) &&
                isTerminalDeviceState(deviceState)) {
            groupWorker.addDeviceReference(this, deviceState.deviceUri);
        }
        // The request is completed before the health stats are posted, so the stats update does
        // not delay the response.
        request.complete();
        updateDiscoveryHealth(deviceState);
    }

    /**
     * This method updates the per-device health status to reflect whether discovery was successful
     * or not.
     */
    private void updateDiscoveryHealth(RestDeviceResolverDeviceState deviceState) {
        DeviceHealthStats healthStats = new DeviceHealthStats();
        healthStats.deviceUri = deviceState.deviceUri;
        if (deviceState.state == IdentifiedDeviceState.State.VALIDATION_FAILED) {
            StringBuilder errorMessage = new StringBuilder().append("validation failed: ").append(deviceState.errors);
            healthStats.items.add(DeviceHealthStats.createHealthItem(
                    DeviceHealthStats.DISCOVERY_HEALTH,
                    DeviceHealthStats.defaultUnhealthyValue,
                    String.format("Unable to discover device %s: %s.", deviceState.address, errorMessage)));
        } else if (deviceState.state == IdentifiedDeviceState.State.POST_FAILED) {
            StringBuilder errorMessage = new StringBuilder().append("post failed: ").append(deviceState.errors);
            healthStats.items.add(DeviceHealthStats.createHealthItem(
                    DeviceHealthStats.DISCOVERY_HEALTH,
                    DeviceHealthStats.defaultUnhealthyValue,
                    String.format("Unable to discover device %s: %s.", deviceState.address, errorMessage)));
        } else if (deviceState.state == IdentifiedDeviceState.State.ACTIVE){
            healthStats.items.add(
                    DeviceHealthStats.createHealthItem(
                            DeviceHealthStats.DISCOVERY_HEALTH,
                            DeviceHealthStats.defaultHealthyValue));
        }
        // An UNDISCOVERED device posts an empty set so that its existing health stats are merged
        // and re-summarized. Other states with no health item post nothing.
        if (deviceState.state == IdentifiedDeviceState.State.UNDISCOVERED || healthStats.items.size() > 0) {
            postStats(deviceState.uuid, healthStats);
        }

    }

    @Override
    protected void onPut(RestOperation request) {
        validateAndCompleteRequest(request, request.getTypedBody(RestDeviceResolverDeviceState.class));
    }

    @Override
    public void onPutCompleted(RestOperation request) {
        postProcessRequest(request);
    }

    private static class DeviceMergeResult extends RestCollectionMergeResult<RestDeviceResolverDeviceState> {}

    @Override
    protected void onPatch(RestOperation request) {
        DeviceMergeResult patchState = request.getTypedBody(DeviceMergeResult.class);

        // if the client provided a password, run the merged device through discovery
        if (patchState.clientState.password != null) {
            request.setBody(patchState.mergedState);
            onDiscoveryPost(request, patchState.mergedState);
            return;
        }

        validateAndCompleteRequest(request, patchState.mergedState);
    }

    @Override
    public void onPatchCompleted(RestOperation request) {
        postProcessRequest(request);
    }

    @Override
    public void onDelete(RestOperation request) {
        completeDelete(request);
    }

    @Override
    public void onDeleteCompleted(RestOperation request) {
        RestDeviceResolverDeviceState deviceState = request.getTypedBody(RestDeviceResolverDeviceState.class);
        // Deleting a device drops its group collection reference and its cached token, and removes
        // it from the machine ID set and the localhost reference.
        groupWorker.removeDeviceReference(this, deviceState.deviceUri);
        RestRequestSender.flushDeviceTokenFromCache(deviceState.address);
        if (deviceState.machineId != null) {
            machineIds.remove(deviceState.machineId);
            if (deviceState.machineId.equals(WellKnownPorts.getMachineId())) {
                localhostDevice = null;
            }
        }
        request.complete();
    }

    protected void patchDeviceState(RestDeviceResolverDeviceState state, RestRequestCompletion completion) {
        URI patchUri = RestHelper.extendUriSafe(getUri(), state.uuid.toString());
        RestOperation patchOp = RestOperation.create()
                .setUri(patchUri)
                .setBody(state)
                .setCompletion(completion);
        sendPatch(patchOp);
    }

    /**
     * Post a set of device health stats to the stats worker, merged with the existing stats of the device.
     * @param uuid The device id
     * @param stats The device stats
     */
    protected void postStats(final UUID uuid, final DeviceHealthStats stats) {
        RestWorkerHelperMisc statsWorker = getStatsWorker();
        if (statsWorker == null) {
            getLogger().warningFmt("Failed to update stats for %s: no stats worker", uuid);
            return;
        }

        final String itemId = uuid.toString();

        // create a new DeviceHealthStats object that merges our existing stats with the new
        // stats being posted on this call so that the device summary stat can be updated.
        DeviceHealthStats mergedStats = mergeFromExistingStats(stats, itemId);

        // Each merged item is sent as a separate item stat of this device.
        if (mergedStats.items.size() > 0) {
            for (DeviceHealthStats.HealthItem item : mergedStats.items) {
                statsWorker.updateItemStat(itemId, item.source, item.value, item.description);
            }
        }
    }

    /**
     * Create a new DeviceHealthStats object, adding our incoming stats object to our
     * existing stats, and calculate the device level stat value.
     */
    private DeviceHealthStats mergeFromExistingStats(DeviceHealthStats stats, String uuid) {
        RestWorkerHelperMisc statsWorker = getStatsWorker();
        RestWorkerStats itemStats = statsWorker == null ? null : statsWorker.getItemStats(uuid);
        if (itemStats == null) {
            // With no existing stats, the incoming stats are returned unchanged and no device
            // summary is computed.
            return stats;
        }

        // create a list of stat key entries from our existing stats matching the device health pattern
        Map<String, Stat> statMap = new HashMap<>();
        for (Map.Entry<String, Stat> item : filterStatsByPattern(itemStats, DeviceHealthStats.HEALTH_DEVICE_SUMMARY_PATTERN)) {
            statMap.put(item.getKey(), item.getValue());
        }

        // merge the existing stats with the new ones from the incoming request
        DeviceHealthStats mergedStats = new DeviceHealthStats();
        for (DeviceHealthStats.HealthItem item : stats.items) {
            mergedStats.items.add(item);
            // remove reporting stats from the list (they report their own IDs)
            statMap.remove(item.source);
        }

        // add any remaining stats in the list
        for (Map.Entry<String, Stat> entry : statMap.entrySet()) {
            Stat itemStat = entry.getValue();
            mergedStats.items.add(DeviceHealthStats.createHealthItem(entry.getKey(), itemStat.value.doubleValue(), itemStat.description));
        }

        // finally update the device group summary values
        DeviceGroupHealthStats.updateDeviceHealth(mergedStats);

        return mergedStats;
    }

    /**
     * Given a RestWorkerStats object, return a list of the stats objects having keys
     * that conform to the passed in pattern.
     */
    private List<Map.Entry<String, Stat>> filterStatsByPattern(RestWorkerStats stats, String pattern) {
        List<Map.Entry<String, Stat>> statList = new ArrayList<>();
        Pattern p = Pattern.compile(pattern);
        for (Map.Entry<String, Stat> item : stats.entries.entrySet()) {
            Matcher matcher = p.matcher(item.getKey());
            // find() matches the pattern anywhere in the key, not the whole key.
            if (matcher.find()) {
                statList.add(item);
            }
        }
        return statList;
    }

    @Override
    protected RestWorkerExampleStats getExampleStatsState(RestOperation request) {
        RestWorkerExampleStats exampleStats = new RestWorkerExampleStats();

        String requestUriPath = request.getUri().getPath();
        int lastIdx = requestUriPath.lastIndexOf("/");
        // The last path segment is replaced; for example, a path ending in "/example-stats"
        // becomes the same path ending in "/stats".
        String statsUriPath = requestUriPath.substring(0, lastIdx) + "/stats";
        URI sourceUri;
        try {
            sourceUri = RestHelper.makePublicUri(new URI(statsUriPath));
        } catch (Exception ex) {
            getLogger().warningFmt("unable to create sourceUri from %s", statsUriPath);
            return exampleStats;
        }

        addExampleStat(exampleStats, DeviceHealthStats.CPU_HEALTH, sourceUri, String.format(DeviceCPUStats.CPU_HEALTH_TEMPLATE, "*"));
        addExampleStat(exampleStats, DeviceHealthStats.MEMORY_HEALTH, sourceUri, String.format(DeviceMemoryStats.MEMORY_STAT_USAGE_RATIO_TEMPLATE, "sys"));
        for(String partition : DeviceDiskStats.DISK_PARTITIONS) {
            addExampleStat(exampleStats, DeviceHealthStats.DISK_HEALTH, sourceUri, String.format(DeviceDiskStats.DISK_HEALTH_TEMPLATE, partition));
        }
        exampleStats.kind = RestHelper.makeKind(RestHelper.buildUriPath(request.getUri().getPath(), "/example-stats"), RestWorkerStats.class);
        exampleStats.selfLink = RestHelper.makePublicUri(request.getUri());
        return exampleStats;
    }

    private void addExampleStat(RestWorkerExampleStats stats, String statName, URI sourceUri, String... dependencies) {
        // Each example stat is seeded with 0.0 before its sources are attached.
        stats.updateStat(statName, 0.0);
        for(String dep : dependencies) {
            RestWorkerHelperMisc.addExampleStatSource(stats.getOrAllocateStat(statName), sourceUri, dep);
        }
    }

    /**
     * Initialize the device availability list on localhost. The availability list is an aggregate of
     * all the machines in the group. This allows the machines in the group
     * to share machine availability.
     */
    private void initializeDeviceAvailability(final UUID machineId) {
        // Availability is only shared when the group holds at least two machines and this
        // machine's device, which is the item that gets patched.
        if (machineIds.size() <= 1 || localhostDevice == null) {
            return;
        }

        // if we already have an entry for the machineId then we are done. Otherwise we will merge in the current
        // states.
        if (machineId != null && (localhostDevice.deviceAvailability != null && localhostDevice.deviceAvailability.containsKey(machineId))) {
            return;
        }

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                processDeviceAvailabilityNotification(request);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Unexpected failure from %s: %s",
                        request.getUri(), RestHelper.throwableStackToString(exception));
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri("shared/device-availability"))
                .setCompletion(completion);
        sendGet(request);
    }

    /**
     * Update our machine availability state
     */
    protected void processDeviceAvailabilityNotification(RestOperation request) {
        if (localhostDevice == null) {
            return;
        }

        DeviceAvailabilityRefreshState refreshState = request.getTypedBody(DeviceAvailabilityRefreshState.class);

        if (refreshState == null || refreshState.deviceAvailability == null) {
            return;
        }

        // create a group map of the device availability that is specific to our group
        Map<UUID, Boolean> groupMap = new HashMap<>();
        for (Map.Entry<UUID, Boolean> entry : refreshState.deviceAvailability.entrySet()) {
            // Only machines in this group are kept, so the patched map never lists machines from
            // other groups.
            if (machineIds.contains(entry.getKey())) {
                groupMap.put(entry.getKey(), entry.getValue());
            }
        }

        // check if the new availability is different from what we
        // already have
        if (DeviceAvailabilityRefreshWorker.isDuplicateAvailability(localhostDevice.deviceAvailability, groupMap)) {
            return;
        }

        getLogger().fineFmt("patch deviceAvailability");

        // if it is different, then update ourselves.
        RestDeviceResolverDeviceState patchState = new RestDeviceResolverDeviceState();
        patchState.uuid = localhostDevice.uuid;
        patchState.deviceAvailability = groupMap;

        // No completion is passed, so the result of the PATCH is not observed here.
        patchDeviceState(patchState, null);
    }

    /**
     * Add the hostname field to the expandable list of fields in the device resolver device group device example object.
     */
    @Override
    protected RestWorkerState getExampleState() {
        GenericCollectionExampleState<DeviceGroupDeviceCollectionState> exampleState = (GenericCollectionExampleState<DeviceGroupDeviceCollectionState>) super.getExampleState();
        // The hostname field is added to a copy of the list, and the copy is stored on the
        // example; the list returned by the superclass is not modified.
        List<String> expandAllWithKeysPropertyNamesLocal = new ArrayList<>(exampleState.description.expandAllWithKeysPropertyNames);
        expandAllWithKeysPropertyNamesLocal.add(FIELD_NAME_HOSTNAME);
        exampleState.description.expandAllWithKeysPropertyNames = expandAllWithKeysPropertyNamesLocal;
        return exampleState;
    }


    /*********************************************************************************************************************
     * The methods and data structures below provide the facility to POST devices for discovery. If discovery is
     * successful, the POST operation completes with the device in the group. On failure, the POST operation
     * fails.
     *
     * The user flow starts with a device address, user name and password being POSTed. The operation is
     * enqueued and a subscription is made to the task collection. If the subscription fails, the enqueued POST
     * operations fail.
     *
     * Once the subscription is completed, the queue is processed. For each enqueued POST, a discovery task is
     * built from the device state, the passwords are removed from the device state, and the task is
     * posted. The POST operation fails on any error posting the task. The POST operation is then recorded
     * in the active POSTs by task id.
     *
     * When a task notification arrives with a machine ID or a terminal status, the matching POST request is removed
     * from the active POSTs. If the task reported a machine ID, the POST data state is updated with the task
     * results and the POST operation is completed. Otherwise the POST operation is failed.
     *
     * If the worker is shutdown, the subscription to the task collection is canceled.
     ********************************************************************************************************************/
    private boolean isDiscoverySubscribing = false;
    private boolean isDiscoveryActive = false;
    private URI discoverySubscriptionUri = null;
    private LinkedList<RestOperation> discoveryPostQueue = null;
    // Created on the first successful subscription and reused afterwards; it maps each task id to
    // the device POST waiting on it.
    private Map<UUID, RestOperation> postRequestMap = null;

    private void onDiscoveryPost(RestOperation postRequest, RestDeviceResolverDeviceState deviceState) {
        if (deviceState.address == null) {
            // A discovery POST needs both an address and a user name; either missing fails the
            // POST before any subscription is made.
            postRequest.fail(new IllegalArgumentException("address"));
            return;
        }

        if (deviceState.userName == null) {
            postRequest.fail(new IllegalArgumentException("userName"));
            return;
        }

        boolean sendNow = false;
        boolean subscribeNow = false;

        // The two flags and the queue are only changed under this lock, so they move through three
        // states: idle, subscribing (requests are queued), and active (requests are sent at once).
        // Exactly one caller leaves the idle state and starts the subscription.
        synchronized (this) {
            if (isDiscoveryActive) {
                // active, send the request now
                sendNow = true;
            } else if (isDiscoverySubscribing) {
                // in progress, queue the request and wait for the activation to complete
                discoveryPostQueue.add(postRequest);
            } else {
                // not active, subscribe now
                isDiscoverySubscribing = true;
                discoveryPostQueue = new LinkedList<>();
                discoveryPostQueue.add(postRequest);
                subscribeNow = true;
            }
        }

        if (subscribeNow) {
            subscribeToDiscoveryCollection();
            return;
        }

        if (sendNow) {
            sendDiscoveryPost(postRequest);
            return;
        }
    }

    /**
     * Subscribe to the device discovery task collection. If subscription fails, all enqueued POST operations are
     * failed.
     */
    private void subscribeToDiscoveryCollection() {
        RestRequestCompletion notifyCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation notification) {
                processDeviceDiscoveryNotification(notification);
            }

            @Override
            public void failed(Exception exception, RestOperation notification) {
                getLogger().warningFmt("Bad notification from discovery task collection: %s",
                        RestHelper.throwableStackToString(exception));
            }
        };

        RestRequestCompletion subscribeCompletion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                sendDiscoveryPostQueue();
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                getLogger().warningFmt("Failed to subscribe for device-discovery: %s",
                        RestHelper.throwableStackToString(exception));
                failDiscoveryPostQueue(exception);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri("shared/device-discovery-tasks"))
                .setCompletion(subscribeCompletion);

        try {
            // The returned subscription URI is kept so that onShutdown can cancel the
            // subscription. It stays null when the subscription throws, and onShutdown then skips
            // the unsubscribe.
            discoverySubscriptionUri = sendPostForSubscription(request, getServer(), notifyCompletion);
        } catch (Exception exception) {
            getLogger().warningFmt("Failed to subscribe for device-discovery: %s",
                        RestHelper.throwableStackToString(exception));
            failDiscoveryPostQueue(exception);
        }
    }

    /**
     * If the subscription is successful, process all enqueued POST operations.
     */
    private void sendDiscoveryPostQueue() {
        LinkedList<RestOperation> localQueue;

        // The queue is swapped out and the map created under the lock, and the queued requests are
        // sent outside it. Any POST that arrives after the lock is released sees the worker as
        // active and sends directly, so no request is left in a discarded queue.
        synchronized (this) {
            isDiscoverySubscribing = false;
            isDiscoveryActive = true;
            localQueue = discoveryPostQueue;
            discoveryPostQueue = null;
            postRequestMap = new ConcurrentSkipListMap<>();
        }

        for (RestOperation postRequest : localQueue) {
            sendDiscoveryPost(postRequest);
        }
    }

    /**
     * If the subscription failed, fail all enqueued POST operations.
     * @param exception  exception indicating a subscription failure.
     */
    private void failDiscoveryPostQueue(Exception exception) {
        LinkedList<RestOperation> localQueue;

        // Resetting both flags returns the worker to idle, so the next discovery POST tries to
        // subscribe again instead of waiting on a subscription that failed.
        synchronized (this) {
            isDiscoverySubscribing = false;
            isDiscoveryActive = false;
            discoverySubscriptionUri = null;
            localQueue = discoveryPostQueue;
            discoveryPostQueue = null;
        }

        for (RestOperation postRequest : localQueue) {
            postRequest.fail(exception);
        }
    }

    /**
     * Send a single task POST for the passed in device POST operation.
     * @param postRequest  the device POST operation.
     */
    private void sendDiscoveryPost(final RestOperation postRequest) {
        RestDeviceResolverDeviceState deviceState = postRequest.getTypedBody(RestDeviceResolverDeviceState.class);

        DeviceDiscoveryTaskItemState taskItem = new DeviceDiscoveryTaskItemState();
        taskItem.groupName = this.groupName;
        taskItem.address = deviceState.address;
        taskItem.userName = deviceState.userName;
        taskItem.password = deviceState.password;
        taskItem.doPrivateKey = true;
        taskItem.doUpdateFramework = deviceState.automaticallyUpdateFramework;
        taskItem.doIgnoreFramework = deviceState.doIgnoreFramework;
        taskItem.doRemoteDeviceGroup = true;
        taskItem.properties = deviceState.properties;
        taskItem.rootUser = deviceState.rootUser;
        taskItem.rootPassword = deviceState.rootPassword;
        taskItem.isPostActive = true;

        // update some of the device state we are going to save.
        deviceState.groupName = this.groupName;

        // zero out password before save
        deviceState.rootPassword = null;
        deviceState.password = null;

        // store the updated device state in the POST
        postRequest.setBody(deviceState);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {
                DeviceDiscoveryTaskItemState taskItem = request.getTypedBody(DeviceDiscoveryTaskItemState.class);
                // The request is recorded before the notification check below. A broadcast that
                // arrives before this put finds nothing in the map and is dropped, and this direct
                // call then picks up the finished task.
                postRequestMap.put(taskItem.id, postRequest);

                // the task may already be finished by the time the POST completes, so process it
                // now. This is a noop if the task is not finished
                processDeviceDiscoveryNotification(request);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                postRequest.fail(exception);
            }
        };

        // set a global expiration on the operation far enough in the future to prevent the POST from timing out.
        Date timeout = new Date(RestHelper.getCurrentTimeInMillis() + TimeUnit.HOURS.toMillis(1));
        postRequest.setExpiration(timeout);

        RestOperation request = RestOperation.create()
                .setUri(makeLocalUri("shared/device-discovery-tasks"))
                .setBody(taskItem)
                .setCompletion(completion)
                .setExpiration(timeout);
        sendPost(request);
    }

    /**
     * Process a broadcast from the discovery task collection. If the task is found in the active
     * task POST map, remove the request and complete the POST.
     * @param notification the task notification
     */
    private void processDeviceDiscoveryNotification(RestOperation notification) {
        DeviceDiscoveryTaskItemState taskItem = notification.getTypedBody(DeviceDiscoveryTaskItemState.class);

        // if there is no machine ID, then the task has not been processed yet and we are not complete,
        // unless the task is in a terminal state without a machine ID, in which case discovery failed.
        if (taskItem.machineId == null && !taskItem.status.isTerminalState()) {
            return;
        }

        // The remove is atomic on the concurrent map, so when the same finished task is seen both
        // through the broadcast and through the task POST completion, only one caller gets the
        // request back. Each device POST therefore completes or fails at most once, and a task
        // this worker did not post is ignored.
        RestOperation postRequest = postRequestMap.remove(taskItem.id);
        if (postRequest == null) {
            return;
        }

        if (taskItem.machineId == null) {
            // Discovery ended in a terminal state without a machine ID, so the POST fails with the
            // task's error message.
            postRequest.fail(new Exception(taskItem.errorMessage));
            return;
        }

        RestDeviceResolverDeviceState deviceState = postRequest.getTypedBody(RestDeviceResolverDeviceState.class);
        // The machine ID reported by the task becomes both the UUID and the machine ID of the
        // device.
        deviceState.uuid = taskItem.machineId;
        deviceState.machineId = taskItem.machineId;
        // PENDING is not a terminal state, so postProcessRequest records the machine ID but does
        // not add the device reference to the group collection.
        deviceState.state = IdentifiedDeviceState.State.PENDING;
        deviceState.userName = taskItem.userName;
        deviceState.selfLink = makePublicUri(RestHelper.extendUriSafe(getUri(), deviceState.uuid.toString()));

        postRequest.setBody(deviceState);

        completeRequest(postRequest);
    }

    /**
     * Unsubscribe from the device discovery task collection, if subscribed.
     */
    @Override
    public void onShutdown() {
        // The subscription is cancelled before the superclass shuts down.
        if (discoverySubscriptionUri != null) {
            RestOperation request = RestOperation.create()
                    .setUri(makeLocalUri("shared/device-discovery-tasks"));
            try {
                sendDeleteForSubscription(request, discoverySubscriptionUri);
            } catch (Exception exception) {
                getLogger().warningFmt("failed to unsubscribe from %s: %s", request.getUri(), exception);
            }
        }
        super.onShutdown();
    }

    /*********************************************************************************************************************/

    /**
     * If a POST for a previously discovered device is processed, the function queries the shared config index
     * for devices with the UUID of the device being POSTed. If a discovered device is found, its state is updated
     * with the self-link, group name and properties for this group and the POST completes with it. Otherwise the
     * POST fails.
     * @param postRequest The POST operation sent to this worker
     * @param postState The device state sent in the POST request
     */
    private void onPreviouslyDiscoveredPost(final RestOperation postRequest, final RestDeviceResolverDeviceState postState) {
        // The index is queried by UUID and by this collection's item kind, so only device items
        // from device groups can match.
        String filter = ODataFilterBuilder.create().fieldEq("uuid", postState.uuid.toString()).and().kindEq(getItemKind()).build();

        URI uri = RestHelper.buildUriWithQuerySafe(
                makeLocalUri("shared/index/config"), "$filter", filter, "inflate", "true");

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void completed(RestOperation request) {

                DeviceGroupDeviceCollectionState results = request.getTypedBody(DeviceGroupDeviceCollectionState.class);

                RestDeviceResolverDeviceState deviceState = findDiscoveredDevice(results);
                if (deviceState == null) {
                    postRequest.fail(new IllegalArgumentException("Device not discovered: " + postState.uuid));
                    return;
                }

                String childPath = makeChildPath(postState.uuid.toString());
                deviceState.selfLink = makePublicUri(URI.create(childPath));
                deviceState.groupName = groupName;
                deviceState.properties = postState.properties;
                // Availability is cleared because it was computed for the other group's machines;
                // it is rebuilt for this group.
                deviceState.deviceAvailability = null;

                // the device starts in this group with a fresh generation
                deviceState.generation = 1;

                postRequest.setBody(deviceState);
                completePost(postRequest);
            }

            @Override
            public void failed(Exception exception, RestOperation request) {
                postRequest.fail(exception);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion)
                .setBasicAuthorization("admin", "");
        sendGet(request);
    }

    /**
     * Given a query result of device states, find the first device that has a value set for its
     * DISCOVERER_PROPERTY.
     * @param results the result of the query on the shared config index.
     * @return the device, if found.
     */
    private RestDeviceResolverDeviceState findDiscoveredDevice(DeviceGroupDeviceCollectionState results) {
        if (results == null || results.items == null) {
            return null;
        }

        for (RestDeviceResolverDeviceState deviceState : results.items) {
            // Copies without the discoverer property are skipped, so only a device that went
            // through discovery can be added by UUID alone.
            if (deviceState.properties == null || deviceState.properties.get(DeviceGroupCollectionWorker.DISCOVERER_PROPERTY) == null) {
                continue;
            }
            return deviceState;
        }

        return null;
    }

    /**
     * Returns the message used when a POSTed device causes a duplicate key conflict. The message names the
     * address of the device, or is left blank where the address is missing.
     *
     * @param item  The object being POSTed that caused a duplicate key conflict
     * @return the duplicate device error message for this collection worker.
     */
    @Override
    protected String getDuplicateKeyPostError(RestDeviceResolverDeviceState item) {
        // A null item or address leaves the address blank in the message.
        String address = ((null == item) || (null ==  item.address)) ? "" : item.address;
        return String.format(ERR_DUPLICATE_DEVICE, address);
    }

}
