/*
 * Holds a device's hardware, platform, boot-slot, license and interface details on top of the base
 * device fields, so a device can be carried as one typed JSON body.
 */
package com.f5.rest.workers;

import com.f5.rest.common.RestHelper;
import com.f5.rest.workers.device.BootLocationState;
import com.f5.rest.workers.license.LicenseState;

import java.util.List;
import java.util.UUID;

public class DeviceInfoState extends RestDeviceResolverDeviceState {
    public String baseMac;
    public String hostMac;
    public long time;
    public UUID halUuid;
    public long physicalMemory;
    public String platformMarketingName;
    public String platform;
    public String chassisSerialNumber;
    public String cpu;
    public List<BootLocationState> slots;
    public LicenseState license;
    public List<String> interfaces;

    public DeviceInfoState () {
        // Sets the kind from the device-groups path and this class.
        this.kind = RestHelper.makeKind("shared/resolver/device-groups", DeviceInfoState.class);
    }
}
