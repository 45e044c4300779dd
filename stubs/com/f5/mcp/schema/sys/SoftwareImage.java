// Stand-in for com.f5.mcp.schema.sys.SoftwareImage of the device's configuration daemon schema: the field names
// of a software image record.
package com.f5.mcp.schema.sys;

public final class SoftwareImage {

    public static final String FILENAME = "filename";
    public static final String PRODUCT = "product";
    public static final String VERSION = "version";
    public static final String BUILD = "build";
    public static final String CHKSUM = "chksum";
    /**
     * "true" once the image checked out.
     */
    public static final String VERIFIED = "verified";

    private SoftwareImage() {
    }
}
