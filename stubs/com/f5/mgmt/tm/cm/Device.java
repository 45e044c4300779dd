// Stand-in for the device configuration's device resource (tm/cm/device), as read from the
// device's REST configuration daemon.
package com.f5.mgmt.tm.cm;

import com.f5.rest.common.RestWorkerState;

public class Device extends RestWorkerState {
    public String name;
    /** "true" for the local device. */
    public String selfDevice;
    public String configsyncIp;
    public String failoverState;
}
