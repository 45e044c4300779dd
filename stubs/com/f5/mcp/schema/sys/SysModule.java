// Stand-in for com.f5.mcp.schema.sys.SysModule of the device's configuration daemon schema: the record types of
// its sys module, named as in the device stand-in's data file.
package com.f5.mcp.schema.sys;

import com.f5.mcp.schema.SchemaType;

public final class SysModule {

    public static final SchemaType Platform = new SchemaType("platform");
    public static final SchemaType SystemInfo = new SchemaType("system_info");
    public static final SchemaType Hardware = new SchemaType("hardware");
    public static final SchemaType SoftwareStatus = new SchemaType("software_status");
    public static final SchemaType SoftwareDesired = new SchemaType("software_desired");
    public static final SchemaType SoftwareImage = new SchemaType("software_image");
    public static final SchemaType SoftwareHotfix = new SchemaType("software_hotfix");

    private SysModule() {
    }
}
