package com.f5.rest.workers.shared;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestWorkerState;

/**
 * DevicePartitionWorker POST form.
 */
public class DevicePartitionWorkerRequest extends RestWorkerState {

    /*
     * Product owning the devices.
     */
    public String ownerProduct;

    /*
     * Group of devices to check for `item`.
     */
    public String groupName;

    /*
     * Device or devices (comma-separated) to check for ownership for.
     *
     * If `group` is specified, then operation will return true if any device is owned locally.
     */
    public String item;

    /**
     * Product managed by the devices.
     */
    public String managedProduct;

    /**
     * DevicePartitionParameters
     */
    public static class DevicePartitionParameters extends RestWorkerState {

        /**
         * devicePropertyName
         */
        public static String devicePropertyName
                = RestHelper.makeKind("shared/device-partition", DevicePartitionParameters.class);

        /*
         * Rank of the requested device to compare to this one.
         */
        public Integer relativeRank;

        /**
         * DevicePartitionParameters
         */
        public DevicePartitionParameters() {
            super();
            // Kind is assigned per instance from the static field, so every instance carries the
            // kind built from "shared/device-partition" and this class.
            this.kind = devicePropertyName;
        }
    }
}
