// Stand-in for com.f5.mcp.schema.sys.SoftwareDesired of the device's configuration daemon schema: the field names
// of a software desired record (what a boot volume should hold, one per volume).
package com.f5.mcp.schema.sys;

public final class SoftwareDesired {

    public static final String VOLUME = "volume";
    public static final String PRODUCT = "product";
    public static final String VERSION = "version";
    public static final String BUILD = "build";
    public static final String ACTIVE = "active";

    private SoftwareDesired() {
    }
}
