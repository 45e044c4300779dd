/*
 * Task item for the framework-info worker, holding the request's credentials and addresses plus
 * the product and upgrade fields the worker fills in.
 */
package com.f5.rest.workers;

import com.f5.rest.workers.task.TaskItemState;

public class FrameworkInfoTaskItemState extends TaskItemState {
    /**
     * Steps listed in the order the worker runs them, first to last.
     */
    public enum FrameworkInfoStep {
        GET_PRODUCT_VERSION,
        GET_SLOT_INFO,
        GET_REST_UPGRADE_COMPATIBLE,
        GET_MANAGEMENT_ADDRESS,
    }

    public FrameworkInfoStep step;

    public String address;
    public String managementAddress;
    public String userName;
    public String password;

    public String product;
    public String version;
    public Boolean isUpgradeSupported;
    public Boolean needsUpgrade;
    public String frameworkVersion;
    public Boolean isRestUpgradeCompatible;

    // Whether the device is part of a cluster.
    public Boolean isClusteredDevice;
}
