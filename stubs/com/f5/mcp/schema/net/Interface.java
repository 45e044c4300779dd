// Stand-in for com.f5.mcp.schema.net.Interface of the device's configuration daemon schema: the field names
// of an interface record.
package com.f5.mcp.schema.net;

public final class Interface {

    public static final String NAME = "name";
    public static final String MAC_ADDR = "mac_addr";

    private Interface() {
    }
}
