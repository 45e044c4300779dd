// Stand-in for the device configuration's device-group member resource
// (tm/cm/device-group/~group/devices), as read from the device's REST configuration daemon.
package com.f5.mgmt.tm.cm;

import com.f5.rest.common.RestWorkerState;

public class DeviceGroupDevices extends RestWorkerState {
    public String name;
}
