package com.f5.rest.workers.device;

import com.f5.rest.common.RestWorkerState;

import java.util.Map;
import java.util.UUID;

/**
 * State served by the availability worker; each accepted POST replaces the whole map.
 */
public class DeviceAvailabilityRefreshState extends RestWorkerState {

    /**
     * Maps device id to true if the device is available or false if it is not
     */
    public Map<UUID, Boolean> deviceAvailability;

}
