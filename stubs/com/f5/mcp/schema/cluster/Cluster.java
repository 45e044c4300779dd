// Stand-in for com.f5.mcp.schema.cluster.Cluster of the device's configuration daemon schema: the field names
// of a cluster record.
package com.f5.mcp.schema.cluster;

public final class Cluster {

    public static final String NAME = "name";
    public static final String FLOAT_MGMT_IP = "float_mgmt_ip";

    private Cluster() {
    }
}
