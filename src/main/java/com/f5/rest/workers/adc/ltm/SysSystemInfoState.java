/*
 * State of one system-info item, carrying only the chassis serial number.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * The device's system information.
 */
public class SysSystemInfoState extends RestWorkerState {
    public String chassisSerialNumber;
}
