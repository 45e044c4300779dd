package com.f5.rest.workers.shared;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.workers.DeviceGroupCollectionWorker;
import com.f5.rest.workers.DeviceGroupDeviceCollectionState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;
import com.f5.rest.workers.gossip.GossipWorkerState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Device partition service.
 * POST /shared/device-partition
 * <ul>
 * <li> {@link DevicePartitionWorkerRequest#groupName} (required): device-group workers instance that should be used
 *      to retrieve the device list.</li>
 * <li> {@link DevicePartitionWorkerRequest#managedProduct} (optional): the product name that should be used
 *      for filtering items from the group members; without it every non-owner device is managed.</li>
 * <li> {@link DevicePartitionWorkerRequest#item} (optional): opaque identifier of a particular item
 *      being partitioned. </li>
 * </ul>
 * Whether a device is the local host is decided from its machine id and HTTPS port.
 * <p>
 * If the "item" attribute is not specified, every managed device in the group is assigned
 * to one of the owner devices.
 * For each such device it will return a {@link DevicePartitionWorkerState.DeviceInformation} object.
 * This object will contain the device id and an indication if the device is managed by the
 * device that received the request.
 * <p>
 * If the "item" attribute is specified, the server selects an owner device for the item
 * and responds with a single {@link DevicePartitionWorkerState.DeviceInformation} object.
 * <p>
 * The response will contain a body of a type DevicePartitionWorkerState:
 * <pre>
 * {
 *    "devices": [
 *      {
 *        "machineId": "76726e9f-f70f-42e7-9603-26992fe7afc0",
 *        "ownerReference": { "link": "https://host/shared/resolver/device-groups/techbox/devices/samp1"}
 *        "isOwned": true
 *      },
 *      {
 *        "machineId": "ff2424c5-2f16-4f0b-ace0-d2b9ee6c26a3",
 *        "ownerReference": { "link": "https://host/shared/resolver/device-groups/techbox/devices/samp2"}
 *        "isOwned": false
 *      }
 *    ]
 * }
 * </pre>
 * It is important to note, that partition worker will make a decision whether the device should be owned
 * by the local host or not. It will not keep track of how many groups/items are partitioned on the same
 * worker. This should be done by the caller.
 *
 */
public class DevicePartitionWorker extends RestWorker {
    /**
     * Also used to build DevicePartitionParameters.PROPERTY_NAME.
     */
    public static final String WORKER_URI_PATH = "shared/device-partition";

    // gossip service status is queried to determine whether a particular new host
    // has been completely integrated into the gossip group.
    private GossipWorkerState.Status gossipStatus;

    @Override
    public void onStart(RestServer server) throws Exception {
        URI uri = RestHelper.buildLocalUriSafe(getServer(), "shared/resolver/device-groups");
        completeStart(null, uri);
    }

    @Override
    public void onStartCompleted(Object context, Exception e, Exception e1) throws Exception {
        super.onStartCompleted(context, e, e1);
    }

    @Override
    protected void onPost(RestOperation postRequest) {
        DevicePartitionWorkerRequest params = postRequest.getTypedBody(DevicePartitionWorkerRequest.class);
        // groupName is the only required field. If it is absent or empty, the POST fails before
        // any request is sent.
        if (params.groupName == null || params.groupName.isEmpty()) {
            postRequest.fail(new IllegalArgumentException("groupName"));
            return;
        }

        ProcessingState processingState = new ProcessingState();
        processingState.postRequest = postRequest;
        processingState.params = params;
        // The steps run in order: device group, then gossip status, then partitioning. Each is
        // started from the completion of the one before.
        processStep(ProcessingStep.GET_DEVICE_GROUP, processingState);
    }

    ///////////////////////////////////////////////////////////////////////////

    private enum ProcessingStep {
        GET_DEVICE_GROUP,
        GET_GOSSIP_STATUS,
        PROCESS_GROUP_CONTENTS,
    }
    
    private static class ProcessingState {
        RestOperation postRequest;
        DevicePartitionWorkerRequest params;
        DeviceGroupDeviceCollectionState groupState;
   }
    
    private void processStep(ProcessingStep step, ProcessingState pstate) {
        switch (step) {
        case GET_DEVICE_GROUP:
            getDeviceGroup(pstate);
            break;

        case GET_GOSSIP_STATUS:
            getGossipStatus(pstate);
            break;

        case PROCESS_GROUP_CONTENTS:
            processGroupContents(pstate);
            break;
        }
    }

    private void getDeviceGroup(final ProcessingState pstate) {

        URI uri = RestHelper.buildLocalUriSafe(getServer(), "shared/resolver/device-groups",
                pstate.params.groupName, DeviceGroupCollectionWorker.DEVICES_URI_SUFFIX);

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception exception, RestOperation operation) {
                // A failed device-group fetch fails the whole POST.
                pstate.postRequest.fail(exception);
            }

            @Override
            public void completed(RestOperation operation) {
                pstate.groupState = operation.getTypedBody(DeviceGroupDeviceCollectionState.class);
                processStep(ProcessingStep.GET_GOSSIP_STATUS, pstate);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(uri)
                .setCompletion(completion);
        sendGet(request);
    }

    private void getGossipStatus(final ProcessingState pstate) {
        final ProcessingStep nextStep = ProcessingStep.PROCESS_GROUP_CONTENTS;

        URI gossipUri = makeLocalUri("shared/gossip");
        URI queryUri = RestHelper.buildUriWithQuerySafe(gossipUri, "$select", "status");

        RestRequestCompletion completion = new RestRequestCompletion() {
            @Override
            public void failed(Exception exception, RestOperation operation) {
                // A failed gossip query is not fatal. Partitioning still runs, with gossipStatus
                // null, so only a mock self-device counts as gossip-ready.
                gossipStatus = null;
                processStep(nextStep, pstate);
            }

            @Override
            public void completed(RestOperation operation) {
                GossipWorkerState gossipState = operation.getTypedBody(GossipWorkerState.class);
                gossipStatus = gossipState.status;
                processStep(nextStep, pstate);
            }
        };

        RestOperation request = RestOperation.create()
                .setUri(queryUri)
                .setCompletion(completion);
        sendGet(request);
    }
    
    private void processGroupContents(ProcessingState pstate) {
        // Partition the devices of the fetched device group
        DevicePartitionWorkerState rstate = new DevicePartitionWorkerState();
        List<RestDeviceResolverDeviceState> groupItems = pstate.groupState.items;
        // We do not want to expose sensitive data of the resolver devices
        removeSensitiveFields(groupItems);
        try {
            if (pstate.params.item == null) {
                rstate.devices = processGroupContents(pstate.params, groupItems);
            } else {
                rstate.devices = findOwnerOfItem(pstate.params, groupItems);
            }
        } catch (Exception exception) {
            pstate.postRequest.fail(exception);
            return;
        }

        rstate.deviceGroupItems = groupItems;

        pstate.postRequest.setBody(rstate);
        pstate.postRequest.complete();
    }

    private void removeSensitiveFields(List<RestDeviceResolverDeviceState> groupItems) {
        if (groupItems == null) {
            return;
        }
        for (RestDeviceResolverDeviceState device : groupItems) {
            device.iControlKey = null;
            device.iControlCert = null;
            device.iControlCertId = null;
        }
    }

    /**
     * Without an item, every managed device is mapped to one owner device. Owner devices are
     * candidates only when the local device reports them available. A null list gives null
     * devices.
     */
    private List<DevicePartitionWorkerState.DeviceInformation> processGroupContents(
            DevicePartitionWorkerRequest params, List<RestDeviceResolverDeviceState> deviceList) throws Exception {
        if (deviceList == null) {
            return null;
        }

        // find self-device to determine local gossip status
        RestDeviceResolverDeviceState selfDevice = null;
        for (RestDeviceResolverDeviceState candidate : deviceList) {
            if (candidate.machineId != null && RestHelper.isLocalHost(candidate.machineId, candidate.httpsPort)) {
                selfDevice = candidate;
                break;
            }
        }

        List<RestDeviceResolverDeviceState> bigiqList = new ArrayList<RestDeviceResolverDeviceState>();
        List<RestDeviceResolverDeviceState> bigipList = new ArrayList<RestDeviceResolverDeviceState>();
        for (RestDeviceResolverDeviceState device : deviceList) {
            if (device.machineId == null) {
                continue;
            }
            // The owner-product check comes first. A device of the owner product is therefore
            // never treated as managed, even with no managedProduct filter.
            if (isOwnerDevice(device, params.ownerProduct)) {
                if (isIdentifiedFromTo(selfDevice, device, true, deviceList.size())) {
                    bigiqList.add(device);
                }
            } else if (isManagedDevice(device, params.managedProduct)){
                bigipList.add(device);
            } else {
                final String fineFmt = "In device-group %s, device %s with product %s is not owned by any device.";
                getLogger().fineFmt(fineFmt, params.groupName, device.machineId, device.product);
            }
        }

        // Sorting by machine id gives every host the same candidate order. Hosts that see the same
        // list then pick the same owner.
        sortListByMachineId(bigiqList);

        List<DevicePartitionWorkerState.DeviceInformation> resultList = new ArrayList<DevicePartitionWorkerState.DeviceInformation>();
        for (RestDeviceResolverDeviceState device : bigipList) {
            DevicePartitionWorkerState.DeviceInformation item = new DevicePartitionWorkerState.DeviceInformation();
            item.machineId = device.machineId;

            // The owner depends only on the machine id hash and the candidate list. A device keeps
            // its owner while that list is unchanged.
            RestDeviceResolverDeviceState owner = selectOwner(bigiqList, device.machineId.hashCode());
            if (owner != null) {
                item.ownerReference = new RestReference(owner.selfLink);
                if (RestHelper.isLocalHost(owner.machineId, owner.httpsPort)) {
                    item.isOwned = true;
                }
            }

            resultList.add(item);
        }

        return resultList;
    }

    // owner product defaults to BIG-IQ when the request does not name one
    private static boolean isOwnerDevice(RestDeviceResolverDeviceState device, String ownerProduct) {
        if (ownerProduct == null) {
            ownerProduct = "BIG-IQ";
        }
        return ownerProduct.equals(device.product);
    }

    private static boolean isManagedDevice(RestDeviceResolverDeviceState device, String managedProduct) {
        if (managedProduct == null) {
            return true; // no product filter given
        }
        return managedProduct.equals(device.product);
    }

    /**
     * With an item, one owner is picked among all available devices of any product, not only owner
     * devices. A null or empty list gives null devices. Only called with a non-null item.
     */
    private List<DevicePartitionWorkerState.DeviceInformation> findOwnerOfItem(
            DevicePartitionWorkerRequest params, List<RestDeviceResolverDeviceState> deviceList) throws Exception {
        if (deviceList == null || deviceList.isEmpty()) {
            return null;
        }

        // find self-device to determine local gossip status
        RestDeviceResolverDeviceState selfDevice = null;
        for (RestDeviceResolverDeviceState candidate : deviceList) {
            if (candidate.machineId != null && RestHelper.isLocalHost(candidate.machineId, candidate.httpsPort)) {
                selfDevice = candidate;
                break;
            }
        }

        List<RestDeviceResolverDeviceState> availableDeviceList = new ArrayList<RestDeviceResolverDeviceState>();
        for (RestDeviceResolverDeviceState device : deviceList) {
            if (device.machineId == null) {
                continue;
            }
            if (isIdentifiedFromTo(selfDevice, device, true, deviceList.size())) {
                availableDeviceList.add(device);
            }
        }

        sortListByMachineId(availableDeviceList);

        List<DevicePartitionWorkerState.DeviceInformation> resultList = new ArrayList<DevicePartitionWorkerState.DeviceInformation>();
        DevicePartitionWorkerState.DeviceInformation item = new DevicePartitionWorkerState.DeviceInformation();
        int itemHash = 0;
        try {
            // UUID-shaped items are hashed through UUID.hashCode, other text through
            // String.hashCode. The same item text always gives the same hash.
            UUID uuid = UUID.fromString(params.item);
            itemHash = uuid.hashCode();
        } catch (Exception exception) {
            itemHash = params.item.hashCode();
        }
        RestDeviceResolverDeviceState owner = selectOwner(availableDeviceList, itemHash);
        if (owner != null) {
            item.ownerReference = new RestReference(owner.selfLink);
            if (RestHelper.isLocalHost(owner.machineId, owner.httpsPort)) {
                item.isOwned = true;
            }
        }
        resultList.add(item);

        return resultList;
    }

    /**
     * Whether fromDevice sees toDevice as available. When the self-device is unknown, defaultValue
     * is returned. A device compared with itself uses local gossip readiness. Otherwise
     * fromDevice's availability map decides, falling back to defaultValue when it has no entry.
     */
    private boolean isIdentifiedFromTo(
            RestDeviceResolverDeviceState fromDevice,
            RestDeviceResolverDeviceState toDevice,
            boolean defaultValue,
            int groupSize
    ) {
        if (fromDevice == null) {
            return defaultValue;
        }
        // fromDevice.machineId is non-null because the self-device is only chosen when its
        // machineId is non-null.
        if (fromDevice.machineId.equals(toDevice.machineId)) {
            return isLocalhostGossipReady(fromDevice, groupSize); // self-status
        }

        Boolean status = null;
        if (fromDevice.deviceAvailability != null) {
            status = fromDevice.deviceAvailability.get(toDevice.machineId);
        }

        if (status != null) {
            return status;
        }
        return defaultValue;
    }

    private void sortListByMachineId(List<RestDeviceResolverDeviceState> candidateList) {
        // Sort candidate list with respect to machine ID (to enforce strict ordering)
        Collections.sort(candidateList, new Comparator<RestDeviceResolverDeviceState>() {
            @Override
            public int compare(RestDeviceResolverDeviceState s1, RestDeviceResolverDeviceState s2) {
                return s1.machineId.compareTo(s2.machineId);
            }
        });
    }

    private RestDeviceResolverDeviceState selectOwner(List<RestDeviceResolverDeviceState> candidateList, int itemHash)
            throws Exception {
        if (candidateList.size() == 0) {
            return null;
        }
        // hashcode is between Integer.MIN_VALUE and Integer.MAX_VALUE
        // we want to map hash code to [0..1]

        double value = Math.abs(itemHash) / (double) Integer.MAX_VALUE;

        // Example: with 4 candidates and hash 1500000000, value is about 0.6985, times 4 gives
        // 2.79, so index 2. Hashes h and -h land on the same candidate.
        int id = (int) (value * candidateList.size());
        id %= candidateList.size(); // wraps the Integer.MAX_VALUE case back to 0
        return candidateList.get(id);
    }

    private boolean isLocalhostGossipReady(RestDeviceResolverDeviceState selfDevice, int groupSize) {

        // If status is null the gossip status query failed - only a mock
        // device counts as ready then
        if (gossipStatus == null) {
            // This check runs before the group-size check. Even a single-device group is not ready
            // after a failed query unless its self-device is a mock.
            return Boolean.TRUE.equals(selfDevice.isMock);
        }

        // If the group is only one device in size, don't need to wait on gossip status
        if (groupSize < 2) {
            return true;
        }

        // Only UNINITIALIZED and SYNCHRONIZING hold a device back; any other status counts as
        // ready.
        if (gossipStatus == GossipWorkerState.Status.UNINITIALIZED ||
                gossipStatus == GossipWorkerState.Status.SYNCHRONIZING) {
            getLogger().fineFmt("localhost gossip status %s", gossipStatus);
            return false;
        }
        return true;
    }
}
