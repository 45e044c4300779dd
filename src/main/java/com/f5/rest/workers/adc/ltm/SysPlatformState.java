/*
 * Item body with the platform record's memory size and marketing name.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * The device's platform.
 */
public class SysPlatformState extends RestWorkerState {
    /**
     * Bytes.
     */
    public long physicalMemory;
    public String marketingName;
}
