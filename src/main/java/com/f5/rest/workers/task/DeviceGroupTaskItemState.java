/*
 * Group task item state holding the inputs the group worker reads (the device collection link, the
 * target task collection link and the per-device task body), the links of the tasks it has
 * started, and the step it is currently at.
 */
package com.f5.rest.workers.task;

import com.f5.rest.common.RestReference;

import java.util.List;

public class DeviceGroupTaskItemState extends TaskItemState {
    public RestReference devicesReference;

    public RestReference taskReference;

    public Object taskBody;

    public Boolean runInParallel;

    public Boolean continueOnError;

    public int timeoutSeconds;

    public List<RestReference> startedTaskReferences;

    public static final String FIELD_TASK_BODY = "taskBody";

    public enum TaskStep {
        GET_DEVICES,
        START_DEVICE_TASKS,
        WAIT_FOR_DEVICE_TASKS
    }

    public TaskStep step;
}
