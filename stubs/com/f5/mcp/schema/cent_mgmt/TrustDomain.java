// Stand-in for com.f5.mcp.schema.cent_mgmt.TrustDomain of the device's configuration daemon schema: the field names
// of a trust domain record.
package com.f5.mcp.schema.cent_mgmt;

public final class TrustDomain {

    public static final String GUID = "guid";

    private TrustDomain() {
    }
}
