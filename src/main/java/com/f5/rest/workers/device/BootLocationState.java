package com.f5.rest.workers.device;

/**
 * One potential boot location for a BigIP
 * 
 * 
 */
public class BootLocationState {

    public String volume;

    public String product;

    public String version;

    public String build;

    /**
     * True for the active location; false unless set.
     */
    public boolean isActive;

}
