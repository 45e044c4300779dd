package com.f5.rest.workers.gossip;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;
import com.f5.rest.common.RestWorkerStateNaturalKey;
import com.f5.rest.common.RestWorkerStatePrimaryKey;

import java.util.UUID;

/**
 * State for conflicting versions of a given resource.
 */
public class GossipConflictState extends RestWorkerState {

	/**
	 * Conflict type: a resource conflicted with the version from the remote
	 * machine, failed to apply the remote version, was missing a generation
	 * from the remote machine, failed to take the remote version, or had no
	 * registered worker.
	 */
	public enum ConflictType {
		/**
		 * FutureUpdatesStore records only GENERATION_MISSING and WORKER_MISSING. Each has a null
		 * localState, the remote body as remoteState, and the timeout message in exception. It
		 * does not set id.
		 */
		CONFLICT, UPDATE_FAILED, GENERATION_MISSING, TAKE_REMOTE_FAILED, WORKER_MISSING;
	}

	/** The ID for this conflict */
	@RestWorkerStatePrimaryKey
	@RestWorkerStateNaturalKey
	public UUID id;

	/** The type of conflict */
	public ConflictType type;

	/**
	 * The machine ID of the remote machine. Other attributes identify the actual
	 * resource
	 */
	public UUID remoteMachineId;

	/** Local reference to the resource's parent */
	public RestReference workerReference;

	/** The method this conflict resulted from */
	public RestOperation.RestMethod method;

	/** Remote machine's version of the resource */
	public String remoteState;

	/** Local machine's version of the resource */
	public String localState;

	/** Exception, if any */
	public String exception;

}
