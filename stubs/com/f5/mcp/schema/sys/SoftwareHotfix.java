// Stand-in for com.f5.mcp.schema.sys.SoftwareHotfix of the device's configuration daemon schema: the field names
// of a software hotfix record.
package com.f5.mcp.schema.sys;

public final class SoftwareHotfix {

    public static final String FILENAME = "filename";
    public static final String PRODUCT = "product";
    public static final String VERSION = "version";
    public static final String BUILD = "build";
    public static final String CHKSUM = "chksum";
    public static final String VERIFIED = "verified";
    public static final String ID = "id";

    private SoftwareHotfix() {
    }
}
