/*
 * Holds the management DHCP setting as ENABLED or DISABLED, or null when neither applies.
 */
package com.f5.rest.workers.autodeploy;

import com.f5.rest.common.RestWorkerState;

/**
 * Represents the state of the management interface DHCP property.
 */
public class MgmtDhcpWorkerState extends RestWorkerState {
    public enum DhcpState {
        ENABLED,
        DISABLED;
    }

    public DhcpState state;
}
