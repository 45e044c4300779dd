// Stand-in for com.f5.mcp.schema.cent_mgmt.SysDevice of the device's configuration daemon schema: the field names
// of a device record (this device and the devices in its trust).
package com.f5.mcp.schema.cent_mgmt;

public final class SysDevice {

    /**
     * "true" on the record of this device.
     */
    public static final String SELF_DEVICE = "self_device";
    public static final String MGMT_IP = "mgmt_ip";
    public static final String BASE_MAC = "base_mac";
    public static final String HOSTNAME = "hostname";
    public static final String PRODUCT = "product";
    public static final String VERSION = "version";
    public static final String BUILD = "build";
    public static final String EDITION = "edition";
    public static final String PLATFORM_ID = "platform_id";
    public static final String NAME = "name";

    private SysDevice() {
    }
}
