/*
 * Extends the framework upgrade state with root credentials and a slot id.
 */
package com.f5.rest.workers;

public class RootAccessFrameworkUpgradeState extends FrameworkUpgradeState {
    public String rootUser;
    public String rootPassword;
    public Integer slotId;
}
