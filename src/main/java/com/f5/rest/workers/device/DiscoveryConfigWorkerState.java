package com.f5.rest.workers.device;

import com.f5.rest.common.RestWorkerState;

import java.util.UUID;

/**
 * Persisted state for DiscoveryConfigWorker.
 */
public class DiscoveryConfigWorkerState extends RestWorkerState {

	/**
	 *  Identity of the machine that the discovery state is valid on
	 */
	public UUID machineId;

	/**
	 *  Address to use for device-to-device discovery and other traffic
	 */
	public String discoveryAddress;
	
	/**
	 * When performing a PUT operation, this flag will dictate whether the PUT should only validate
	 * groups and should not try to change the discovery address.
	 * <p>
	 * Only used in DiscoveryConfigWorker.onPut, 
	 * this field is not expected to be serialized to persisted state
	 * </p>
	 */
	public Boolean validateGroupsOnly;
}
