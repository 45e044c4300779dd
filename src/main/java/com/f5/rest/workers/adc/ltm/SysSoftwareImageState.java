/*
 * Item body filled from one image record; verified defaults to false.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * A software image known to the device.
 */
public class SysSoftwareImageState extends RestWorkerState {
    public String filename;
    public String product;
    public String version;
    public String build;
    public String chksum;
    public boolean verified;
}
