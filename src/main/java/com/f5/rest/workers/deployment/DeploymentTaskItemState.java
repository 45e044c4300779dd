/*
 * Deployment task item: references to the source snapshot and difference, the target device group
 * and devices, and pre- and post-deployment references, plus the current stage.
 */
package com.f5.rest.workers.deployment;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

import java.util.List;

/**
 * 
 * Implement {@link com.f5.rest.workers.task.TaskItemState}.
 * 
 * This implementation stores list of devices to which the differences should be
 * applied to
 *
 */
public class DeploymentTaskItemState extends TaskItemState {

	public RestReference fromSnapshotReference;
	public RestReference fromDifferenceReference;
	public RestReference deviceGroupReference;
	public List<RestReference> deviceReferences;
	public RestReference preDeploymentReference;
	public RestReference postDeploymentReference;
	public DeployTaskWorkerState stage;

	/**
	 * Each phase has STARTED, COMPLETED and FAILED values, in this order: predeployment, device
	 * IP, snapshot, difference, distribution, postdeployment. The overall COMPLETED, CANCELLED and
	 * FAILED come last. Reordering the constants changes their ordinals.
	 */
	public enum DeployTaskWorkerState {
		NEW, STARTED_PREDEPLOYMENT, COMPLETED_PREDEPLOYMENT, FAILED_PREDEPLOYMENT, STARTED_GET_DEVICE_IP, COMPLETED_GET_DEVICE_IP, FAILED_GET_DEVICE_IP, STARTED_SNAPSHOT, COMPLETED_SNAPSHOT, FAILED_SNAPSHOT, STARTED_DIFFERENCE, COMPLETED_DIFFERENCE, FAILED_DIFFERENCE, STARTED_DISTRIBUTION, COMPLETED_DISTRIBUTION, FAILED_DISTRIBUTION, STARTED_POSTDEPLOYMENT, COMPLETED_POSTDEPLOYMENT, FAILED_POSTDEPLOYMENT, COMPLETED, CANCELLED, FAILED;
	}
}
