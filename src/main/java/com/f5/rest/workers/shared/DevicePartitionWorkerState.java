package com.f5.rest.workers.shared;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.util.List;
import java.util.UUID;

/**
 * DevicePartitionWorker state.
 *
 * Response to DevicePartitionWorkerRequest POST.
 */
public class DevicePartitionWorkerState extends RestWorkerState {

    /**
     * Results of partitioning device in the group.
     */
    public static class DeviceInformation {

        /*
         * Ownership state of the device.
         */
        public boolean isOwned;

        /*
         * Persistent device identifier.
         */
        public UUID machineId;

        /*
         * Reference to owning device.
         */
        public RestReference ownerReference;
    }

    /**
     * Persistent state of this device-group
     */
    public List<DeviceInformation> devices;

    /**
     * List of successfully discovered devices in a device group.
     *
     * Will be null if device group is not managed by this product.
     */
    public List<RestDeviceResolverDeviceState> deviceGroupItems;
}
