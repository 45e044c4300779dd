// Stand-in for com.f5.mcp.schema.sys.SystemInfo of the device's configuration daemon schema: the field names
// of the system information record.
package com.f5.mcp.schema.sys;

public final class SystemInfo {

    public static final String CHASSIS_SERIAL_NUMBER = "chassis_serial_number";

    private SystemInfo() {
    }
}
