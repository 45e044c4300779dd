// Stand-in for com.f5.mcp.schema.common_msgs.CommonMsgsModule of the device's configuration daemon
// schema: the query message the device stand-in answers.
package com.f5.mcp.schema.common_msgs;

import com.f5.mcp.schema.SchemaType;

public final class CommonMsgsModule {

    /**
     * Asks for every record of a type, optionally only those whose field equals a value.
     */
    public static final SchemaType QueryAll = new SchemaType("query_all");

    private CommonMsgsModule() {
    }
}
