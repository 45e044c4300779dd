// Stand-in for com.f5.mcp.schema.net.Self of the device's configuration daemon schema: the field names
// of a self IP record.
package com.f5.mcp.schema.net;

public final class Self {

    /**
     * The address, possibly with a CIDR suffix such as "/24".
     */
    public static final String ADDRESS = "address";

    private Self() {
    }
}
