// Stand-in for com.f5.mcp.schema.ltm.LtmModule of the device's configuration daemon schema: the record types of
// its ltm module, named as in the device stand-in's data file.
package com.f5.mcp.schema.ltm;

import com.f5.mcp.schema.SchemaType;

public final class LtmModule {

    public static final SchemaType DbVariable = new SchemaType("db_variable");

    private LtmModule() {
    }
}
