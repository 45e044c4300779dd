// Stand-in for com.f5.mcp.schema.sys.SoftwareStatus of the device's configuration daemon schema: the field names
// of a software status record (one per boot volume).
package com.f5.mcp.schema.sys;

public final class SoftwareStatus {

    public static final String VOLUME = "volume";
    public static final String PRODUCT = "product";
    public static final String VERSION = "version";
    public static final String BUILD = "build";
    /**
     * "complete", "cancelled", "failed ..." or an in-progress text such as "installing".
     */
    public static final String STATUS = "status";
    /**
     * "true" on the volume the device runs from.
     */
    public static final String ACTIVE = "active";

    private SoftwareStatus() {
    }
}
