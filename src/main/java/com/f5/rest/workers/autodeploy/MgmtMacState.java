package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestWorkerState;

/**
 * A representation of the mgmt mac address.
 */
public class MgmtMacState extends RestWorkerState {
    /**
     * The F5 Management MAC Address.
     */
    public String macAddress;
}
