// Stand-in for com.f5.mcp.schema.cent_mgmt.CentMgmtModule of the device's configuration daemon schema: the record types
// of its central management module, named as in the device stand-in's data file.
package com.f5.mcp.schema.cent_mgmt;

import com.f5.mcp.schema.SchemaType;

public final class CentMgmtModule {

    public static final SchemaType SysDevice = new SchemaType("sys_device");
    public static final SchemaType TrustDomain = new SchemaType("trust_domain");

    private CentMgmtModule() {
    }
}
