package com.f5.rest.workers.shared;

import com.f5.rest.common.RestWorkerState;

import java.util.Date;

/**
 * Data structure to maintain application persistant state
 */
public class BigipFailoverState extends RestWorkerState {
	
	/**
	 * Flag indicating whether the failover is enabled
	 */
	public boolean isEnabled;
	/**
	 * Period of re-polling in ms
	 */
	public int pollCyclePeriodMillis;
	
	/**
	 * Next time to poll for state
	 */
	public Date nextPollTime;
	
	/**
	 * Failover device group
	 */
	public String networkFailoverDeviceGroup;
	
	/**
	 * Failover state of device
	 */
	public String failoverState;
}
