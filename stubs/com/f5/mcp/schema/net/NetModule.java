// Stand-in for com.f5.mcp.schema.net.NetModule of the device's configuration daemon schema: the record types of
// its net module, named as in the device stand-in's data file.
package com.f5.mcp.schema.net;

import com.f5.mcp.schema.SchemaType;

public final class NetModule {

    public static final SchemaType Interface = new SchemaType("interface");
    public static final SchemaType Self = new SchemaType("self");

    private NetModule() {
    }
}
