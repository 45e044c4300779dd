// Stand-in for com.f5.mcp.schema.sys.Hardware of the device's configuration daemon schema: the field names
// of a hardware record (one per component, such as "cpus").
package com.f5.mcp.schema.sys;

public final class Hardware {

    public static final String NAME = "name";
    public static final String MODEL = "model";

    private Hardware() {
    }
}
