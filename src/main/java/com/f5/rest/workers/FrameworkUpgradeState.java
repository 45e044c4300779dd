/*
 * Data for one framework upgrade request, with a password-masking text form and a field-by-field
 * comparison.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestReference;
import com.f5.rest.workers.task.TaskItemState;

/**
 * Request to upgrade the framework on a device, handled by
 * FrameworkUpgradeTaskCollectionWorker and FrameworkUpgradeTaskWorker
 */
public class FrameworkUpgradeState extends TaskItemState {

    /*
     * The Internal Address (self Ip address) of the device on which the framework is to
     * be installed.
     */
    public String internalAddress;

    // user name of the device
    public String adminUser;

    // password of the device
    public String adminPassword;

    // Reference of the device in the discovered devices collection.
    public RestReference discoveredDeviceReference;

    /*
     * the flag to determine whether framework upgrade is required if already installed on the host.
     */
    public Boolean automaticallyUpdateFramework;

    // Product
    public String product;

    @Override
    public String toString() {
        // adminPassword is never printed: a set password shows as asterisks and a null one as
        // null.
        return String.format(
                "address=%s\n" +
                        "adminUser=%s\n" +
                        "password=%s\n" +
                        "automaticallyUpdateFramework=%s\n" +
                        "product=%s",
                this.internalAddress, this.adminUser, this.adminPassword == null ? null : "********", this.automaticallyUpdateFramework, this.product);
    }

    /**
     * Compares internalAddress, adminUser, automaticallyUpdateFramework, product and status,
     * ignoring adminPassword and discoveredDeviceReference. The first four are dereferenced on
     * this object, so each must be non-null here or NullPointerException is thrown. status is
     * compared by reference. The parameter type is FrameworkUpgradeState, so this overloads rather
     * than overrides Object.equals.
     */
    public boolean equals(FrameworkUpgradeState other) {
        return this.internalAddress.equals(other.internalAddress)
                && this.adminUser.equals(other.adminUser)
                && this.automaticallyUpdateFramework.equals(other.automaticallyUpdateFramework)
                && this.product.equals(other.product)
                && this.status == other.status;
    }
}
