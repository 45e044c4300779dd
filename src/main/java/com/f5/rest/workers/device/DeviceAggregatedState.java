/*
 * Result record of one device refresh: machine id, device URI and host name identify the device,
 * deviceStats holds the figures read from it, and drwState holds the device state to publish.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStats;
import com.f5.rest.workers.RestDeviceResolverDeviceState;

import java.net.URI;
import java.util.UUID;

/**
 * What one refresh of a device yields: its stats and, when its info changed, the device state to
 * publish. drwState is null when there is nothing new to publish.
 */
public class DeviceAggregatedState extends RestWorkerState {
    public UUID machineId;
    public URI deviceUri;
    public String hostName;
    public RestWorkerStats deviceStats;
    public RestDeviceResolverDeviceState drwState;
}
