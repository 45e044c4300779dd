/*
 * Holds a device's relative rank and last update time in microseconds, keyed by a property name
 * derived from the partition worker's path.
 */
package com.f5.rest.workers.shared;

import com.f5.rest.common.RestHelper;

public class DevicePartitionParameters {
    public static String PROPERTY_NAME =
            RestHelper.makeKind(DevicePartitionWorker.WORKER_URI_PATH, DevicePartitionParameters.class);

    public Integer relativeRank;
    public long lastUpdateMicros;
}
