// Stand-in for the device configuration's device-group resource (tm/cm/device-group), as read
// from the device's REST configuration daemon.
package com.f5.mgmt.tm.cm;

import com.f5.rest.common.RestReference;
import com.f5.rest.common.RestWorkerState;

public class DeviceGroup extends RestWorkerState {
    public String name;
    /** "enabled" or "disabled". */
    public String networkFailover;
    public RestReference devicesReference;
}
