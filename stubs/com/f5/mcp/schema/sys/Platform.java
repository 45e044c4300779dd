// Stand-in for com.f5.mcp.schema.sys.Platform of the device's configuration daemon schema: the field names
// of the platform record.
package com.f5.mcp.schema.sys;

public final class Platform {

    /**
     * Bytes, as a whole number.
     */
    public static final String PHYSICAL_MEMORY = "physical_memory";
    public static final String MARKETING_NAME = "marketing_name";

    private Platform() {
    }
}
