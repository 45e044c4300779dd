/*
 * Item body for one boot volume, filled from a software status record; SysSoftwareStatusWorker
 * sets active from the record's text and never leaves it null.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * What one boot volume of the device holds, and how an install onto it goes.
 */
public class SysSoftwareStatusState extends RestWorkerState {
    public String volume;
    public String product;
    public String version;
    public String build;
    /**
     * "complete", "cancelled", "failed ..." or the text of an install in progress.
     */
    public String status;
    /**
     * True on the volume the device runs from.
     */
    public Boolean active;
}
