/*
 * Item body filled from one hotfix record; verified is a primitive, so it is false when unset.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * A software hotfix known to the device.
 */
public class SysSoftwareHotfixState extends RestWorkerState {
    public String filename;
    public String product;
    public String version;
    public String build;
    public String chksum;
    public boolean verified;
    public String hotfixId;
}
