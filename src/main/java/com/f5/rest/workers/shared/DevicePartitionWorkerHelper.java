package com.f5.rest.workers.shared;

import com.f5.rest.common.CompletionHandler;
import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestRequestCompletion;
import com.f5.rest.common.RestRequestSender;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.WellKnownPorts;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.net.URI;
import java.util.UUID;

/**
 * Utility for checking of items should be processed locally by this service instance.
 */
public class DevicePartitionWorkerHelper {
    public static final RestLogger LOGGER = new RestLogger(DevicePartitionWorkerHelper.class, "");

    /**
     * Thrown when the group player determines item is not owned by local service instance.
     */
    public static class ItemNotOwnedException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * owner of item.
         */
        public RestReference ownerReference;

        /**
         * Constructor
         *
         * @param ownerReference The owner.
         */
        public ItemNotOwnedException(RestReference ownerReference) {
            this.ownerReference = ownerReference;
        }
    }

    /**
     * Utility to check if item should be processed locally.
     *
     * @param requestedServerThis             restServer instance
     * @param item                item to make sure we're the owner of
     * @param groupName           device group name
     * @param completion          result handler
     */
    public static void checkItemOwnership(
            final RestServer requestedServerThis,
            final String item,
            String groupName,
            CompletionHandler<String> completion) {
        // Delegates with the server's own port, so the query always goes to the device-partition
        // worker on that same server.
        checkItemOwnership(requestedServerThis.getPort(), item, groupName, completion);
    }

    /**
     * Utility to check if item should be processed locally.
     *
     * @param portValue           port number
     * @param item                item to make sure we're the owner of
     * @param groupName           device group name
     * @param completion          result handler
     */
    public static void checkItemOwnership(
            int portValue,
            final String item,
            String groupName,
            CompletionHandler<String> completion) {
        // The request targets the local host's device-partition worker on the given port.
        URI uri = RestHelper.makeLocalUri(URI.create("shared/device-partition"), portValue);

        // Every path through this completion calls the caller's handler exactly once, with the
        // item attached.
        RestRequestCompletion restCompletion = new RestRequestCompletion() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void completed(RestOperation request) {
                DevicePartitionWorkerState partitionState
                        = request.getTypedBody(DevicePartitionWorkerState.class);

                // This check must come first: a group with no managed items means the item is
                // local, even when the devices list is missing.
                if (partitionState != null &&
                        (partitionState.deviceGroupItems == null || partitionState.deviceGroupItems.isEmpty())) {
                    // This group does not manage devices, so this item _is_ owned locally.
                    completion.completed(item);
                    return;
                }

                // Only a reply with exactly one device entry is accepted. Zero or several entries
                // fall through to the bad-response failure.
                if (partitionState != null
                        && partitionState.devices != null
                        && partitionState.devices.size() == 1) {

                    DevicePartitionWorkerState.DeviceInformation info = partitionState.devices.get(0);
                    if (!info.isOwned) {
                        // The owner reference travels with the failure so the caller can tell
                        // which instance owns the item.
                        Exception exception = new ItemNotOwnedException(info.ownerReference);
                        completion.failed(exception, item);
                    } else {
                        completion.completed(item);
                    }

                    return;
                }

                // something funky is happening
                Exception exception = new Exception("Bad response from device-partition worker");
                completion.failed(exception, item);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void failed(Exception e, RestOperation request) {
                // Transport failures are passed through unchanged, tagged with the item so the
                // caller knows which check failed.
                completion.failed(e, item);
            }
        };

        // create POST
        DevicePartitionWorkerRequest body = new DevicePartitionWorkerRequest();
        // The group name and item are the only request fields set here; ownerProduct and
        // managedProduct stay null.
        body.groupName = groupName;
        body.item = item;
        RestOperation request = RestOperation.create()
                .setUri(uri)
                .setBody(body)
                .setCompletion(restCompletion);

        // send POST
        RestRequestSender.sendPost(request);
    }

    /**
     * Returns the owner of a device from the reply to a device-partition request.
     * <p>
     * If no owner is identified, return null.
     *
     * @return UUID of the owner, null if no owner
     */
    public static UUID getOwnerMachineId(RestOperation item) {
        DevicePartitionWorkerState partitionState
                = item.getTypedBody(DevicePartitionWorkerState.class);

        // A reply with no parseable body means no owner is known.
        if (partitionState == null) {
            return null;
        }

        // Same rule as checkItemOwnership: a group with no managed items resolves to this
        // machine's id.
        if (partitionState.deviceGroupItems == null || partitionState.deviceGroupItems.isEmpty()) {
            // This group does not manage devices, so this item _is_ owned locally.
            return WellKnownPorts.getMachineId();
        }

        if (partitionState.devices == null || partitionState.devices.isEmpty()) {
            return null;
        }

        // RestOperation is ultimately a request from the collection on this particular machineId,
        // so the partition state machineId won't match.  Instead we need to get the device self
        // link, then find the device with that link in the local list.
        RestReference ownerReference = partitionState.devices.get(0).ownerReference;
        // A null or empty owner reference means no owner, not the local machine.
        if (RestReference.isNullOrEmpty(ownerReference)) {
            return null;
        }

        // The owner link is matched against each group item's selfLink. The first match wins, and
        // no match yields null.
        for (RestDeviceResolverDeviceState deviceState : partitionState.deviceGroupItems) {
            if (deviceState.selfLink.equals(ownerReference.link)) {
                return deviceState.machineId;
            }
        }

        return null;
    }

    /**
     * Returns true if the provided machineId exists in when deserialized into a
     * DeviceCollectionState and has isOwned set.
     */
    public static boolean isDeviceOwned(UUID machineId, DevicePartitionWorkerState partitionState) {
        // Null inputs give false rather than an exception.
        if (machineId == null || partitionState == null || partitionState.devices == null) {
            return false;
        }

        for (DevicePartitionWorkerState.DeviceInformation deviceInfo : partitionState.devices) {
            // The first entry with this machineId decides the result; later duplicates are
            // ignored.
            if (machineId.equals(deviceInfo.machineId)) {
                return deviceInfo.isOwned;
            }
        }

        return false;
    }
}
