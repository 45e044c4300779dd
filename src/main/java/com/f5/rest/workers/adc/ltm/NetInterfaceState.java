/*
 * Item body holding the name read from one interface record.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * One network interface of the device.
 */
public class NetInterfaceState extends RestWorkerState {
    public String name;
}
