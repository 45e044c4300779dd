/*
 * Task item state for a distribute task that adds a stage marker, device and source references,
 * and named distribute parameters to TaskItemState.
 */
package com.f5.rest.workers.distribute;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

import java.util.Map;

public class DistributeTaskItemState extends TaskItemState {

	/**
	 * Each step has a _COMPLETE and a _FAILED value, besides NEW and four unpaired outcomes.
	 */
	public enum DistributeTaskWorkerState {
		NEW,
		SOURCE_FETCH_COMPLETE, SOURCE_FETCH_FAILED,
		TRANSFORM_SOURCE_COMPLETE, TRANSFORM_SOURCE_FAILED,
		FETCH_FILE_ATTRIBUTES_COMPLETE, FETCH_FILE_ATTRIBUTES_FAILED,
		GET_DEVICE_IP_COMPLETE, GET_DEVICE_IP_FAILED,
		FILE_UPLOAD_COMPLETE, FILE_UPLOAD_FAILED,
		CREATE_TX_COMPLETE, CREATE_TX_FAILED,
		ADD_CMDS_TO_TX_COMPLETE, ADD_CMDS_TO_TX_FAILED,
		COMMIT_TX_COMPLETE, COMMIT_TX_FAILED,
		COMPLETED, CANCELLED, SAVE_SYS_FAILED, FAILED
	}

	public DistributeTaskWorkerState stage;
	
    public RestReference deviceReference;

    public RestReference sourceReference;

    /**
     * Keyed by string; each value gives the transform and target references and file-upload
     * settings.
     */
    public Map<String, DistributeParameter> distributeMetadata;
}
