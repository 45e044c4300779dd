package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * One self IP of the device.
 */
public class NetSelfState extends RestWorkerState {
    /**
     * May carry a CIDR suffix, such as "10.1.1.1/24".
     */
    public String address;
}
