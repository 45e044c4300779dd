// Stand-in for com.f5.mcp.schema.ltm.DbVariable of the device's configuration daemon schema: the field names
// of a db variable record.
package com.f5.mcp.schema.ltm;

public final class DbVariable {

    public static final String NAME = "name";
    public static final String VALUE = "value";

    private DbVariable() {
    }
}
