// Stand-in for com.f5.mcp.schema.cluster.ClusterModule of the device's configuration daemon schema: the record types of
// its cluster module, named as in the device stand-in's data file.
package com.f5.mcp.schema.cluster;

import com.f5.mcp.schema.SchemaType;

public final class ClusterModule {

    public static final SchemaType Cluster = new SchemaType("cluster");

    private ClusterModule() {
    }
}
