/*
 * Serves as both item body and PATCH body; fields that a PATCH leaves out stay null.
 */
package com.f5.rest.workers.adc.ltm;

import com.f5.rest.common.RestWorkerState;

/**
 * What one boot volume of the device should hold. A PATCH of product, version and build
 * installs that software onto the volume; a PATCH of active true makes it the active volume.
 */
public class SysSoftwareDesiredState extends RestWorkerState {
    public String volume;
    public String product;
    public String version;
    public String build;
    /**
     * A Boolean object, so a value left out stays null rather than false.
     */
    public Boolean active;
}
