/*
 * Item body filled with the name and model of one hardware record.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * One hardware component of the device, such as "cpus".
 */
public class SysHardwareVersionInfoState extends RestWorkerState {
    public String name;
    public String model;
}
