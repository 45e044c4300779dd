/*
 * Carries the input and progress of a bulk device discovery task item: the file path, parallel
 * request limit, group reference and properties it was given, the Step it has reached, and a
 * per-device status map with completed, failed and total request counters.
 */
package com.f5.rest.workers.device;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

import java.util.Map;
import java.util.UUID;

public class BulkDeviceDiscoveryTaskState extends TaskItemState {

    public String filePath;
    public Integer maxParallelRequests;

    public RestReference groupReference;
    public Map<String, Object> properties;


    public static enum Step {
        GET_GROUP_NAME,
        GET_DEVICE_DISCOVERY_TASKS,
        SKIP_ACTIVE_DEVICE_DISCOVERY_TASKS,
        START_DEVICE_DISCOVERY_TASKS,
        WAIT_FOR_DEVICE_DISCOVERY_TASKS
    }

    public Step step;

    public Map<String, DeviceState> deviceStatesMap;
    public int completedRequests;
    public int failedRequests;
    public int totalRequests;


    /**
     * Outcome recorded for each device in DeviceState.status.
     */
    public static enum DiscoveryStatus {
        COMPLETED,
        FAILED,
        PENDING,
        SKIPPED,
        CANCELED
    }


    public static class DeviceState {
        public RestReference deviceReference;
        public DiscoveryStatus status;
        public String error;
        public UUID machineId;
        public String address;
    }


}
