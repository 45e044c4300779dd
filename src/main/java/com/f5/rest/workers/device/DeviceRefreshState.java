/*
 * Holds the refresh schedule and timing settings, together with the hostname and last refresh time
 * for each refreshed device, keyed by UUID.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestWorkerState;

import java.util.Map;
import java.util.UUID;

public class DeviceRefreshState extends RestWorkerState {

    public long timeRemainingUntilNextRefresh;
    public long lastRefreshDurationMillis;
    public int refreshIntervalMillis;
    public boolean isAutomaticRefreshEnabled;
    public Map<UUID, DeviceRefreshInfo> refreshedDevices;

    public static class DeviceRefreshInfo {
        public String hostname;
        public long lastRefreshTime;
    }

}
